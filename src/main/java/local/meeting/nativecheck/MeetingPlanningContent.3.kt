package local.meeting.nativecheck

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Body of the meeting setup page: the input form while planning, the summary of a created
// meeting, and the status hints for unconfirmed or failed creation.
@Composable
private fun ColumnScope.MeetingPlanningFormContent(
    snapshot: MeetingPlanningSnapshot,
    validation: String?,
    titleState: MutableState<String>,
    model: MeetingViewModel,
    flagState: MutableState<Boolean>,
    durationState: MutableState<String>,
    noteState: MutableState<String>,
    nameState: MutableState<String>,
    peerState: MutableState<String>,
    extraState: MutableState<String>,
    planning: MeetingPlanning,
) {
    if (snapshot.createPhase == "INPUT") {
        Column(
            modifier = Modifier.testTag("meeting_plan_form"),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            UiCard(gap = 0) { meetingPlanTitleCard(snapshot, titleState) }
            UiCard { meetingPlanFieldsCard(snapshot, model, flagState, durationState, noteState) }
            UiCard(padding = 16, gap = 0) { meetingPlanActionsCard(snapshot, nameState, peerState, extraState) }
            Box(
                Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(Ui.tint)
                    .padding(16.dp)
            ) {
                MeetingMicrophoneNote()
            }
            // The validation hint only shows once the user has started filling in the form.
            if (validation != null && (textOf(titleState).isNotEmpty()
                    || secondTextOf(nameState).isNotEmpty()
                    || thirdTextOf(peerState).isNotEmpty()
                    || flagOf(flagState))) {
                // A polite live region makes screen readers announce the hint when it changes,
                // without cutting into speech already in progress.
                Label(
                    validation,
                    Modifier.testTag("meeting_plan_validation").semantics { liveRegion = LiveRegionMode.Polite },
                    13, 20, Ui.red,
                )
            }
        }
    }
    // The summary depends only on snapshot.created and not on createPhase, so it is drawn whenever
    // a created meeting is present.
    snapshot.created?.let { created ->
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                Modifier.size(56.dp).clip(CircleShape).background(Color(0xFFEBF3FF)),
                contentAlignment = Alignment.Center,
            ) {
                StitchAsset(R.drawable.stitch_15_3, Modifier.size(28.dp), Ui.blue)
            }
            Spacer(Modifier.height(16.dp))
            Label("会议已创建", size = 24, line = 30, weight = FontWeight.SemiBold)
            Spacer(Modifier.height(8.dp))
            // A start time above zero marks a scheduled meeting; zero or a negative value is
            // treated as a meeting to join right away.
            Label(
                if (created.operation.startTime > 0L) "预约已保存，开始后可加入" else "核验通过后即可加入会议",
                size = 14, line = 21, color = Ui.sub,
            )
            Spacer(Modifier.height(28.dp))
            UiCard(padding = 20, gap = 0) {
                Label("会议主题", size = 13, line = 13, color = Ui.sub)
                Spacer(Modifier.height(8.dp))
                Label(created.operation.title, size = 20, line = 28, weight = FontWeight.SemiBold)
                Spacer(Modifier.height(16.dp))
                Box(Modifier.fillMaxWidth().height(1.dp).background(Ui.line))
                Spacer(Modifier.height(16.dp))
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Label("会议号", size = 14, line = 21, color = Ui.sub)
                    Spacer(Modifier.width(16.dp))
                    // The weighted box gives the meeting number the width left after the label and
                    // aligns it to the end, so a long number stays right-aligned.
                    Box(Modifier.weight(1f), contentAlignment = Alignment.CenterEnd) {
                        BasicText(
                            created.meetingId,
                            Modifier.testTag("meeting_plan_created_id"),
                            TextStyle(
                                color = Ui.ink,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Medium,
                                fontFamily = FontFamily.Monospace,
                                letterSpacing = (-0.4).sp,
                                lineHeight = 24.sp,
                                platformStyle = PlatformTextStyle(includeFontPadding = false),
                            ),
                        )
                    }
                }
                Spacer(Modifier.height(14.dp))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    Label("参会人数", size = 14, line = 21, color = Ui.sub)
                    // The count adds one for the current user on top of the listed peers, so three
                    // peers show "4 人（含你）" and an empty peer list shows 1.
                    Label("${created.operation.peers.size + 1} 人（含你）", size = 16, line = 24, weight = FontWeight.Medium)
                }
                // The formatted start time appears under the same start-time test as the subtitle
                // above, so the two always agree.
                if (created.operation.startTime > 0L) {
                    Spacer(Modifier.height(14.dp))
                    Label(formatPlanTime(created.operation.startTime), size = 13, line = 20, color = Ui.sub)
                }
            }
            Spacer(Modifier.height(16.dp))
            MeetingMicrophoneInline()
        }
        // Managing the meeting is disabled while the snapshot reports busy.
        UiButton("管理会议", "meeting_plan_manage", enabled = !snapshot.busy, fullWidth = true, radius = 9) {
            onManageClick(planning, created)
        }
    }
    // The FOREIGN and UNKNOWN hints are checked separately from the form and the summary, so each
    // one adds only its own red line.
    if (snapshot.createPhase == "FOREIGN") Label("此前创建结果未确认，请使用原账号核实。", color = Ui.red)
    if (snapshot.createPhase == "UNKNOWN") Label("创建结果尚未确认，请先核实原操作。", color = Ui.red)
    // The message is hidden once a meeting is created, so a leftover message never appears under
    // the summary.
    if (snapshot.message.isNotBlank() && snapshot.created == null) {
        Label(snapshot.message, Modifier.testTag("meeting_plan_message"), 13, 20, Ui.red)
    }
}
