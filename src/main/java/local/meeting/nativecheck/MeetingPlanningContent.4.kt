package local.meeting.nativecheck

import android.annotation.SuppressLint
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@SuppressLint("UnrememberedMutableInteractionSource")
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun MeetingPlanningContent(
    modifier: Modifier,
    model: MeetingViewModel,
    manageId: String?,
) {
    val snapshot = model.planning
    // Only changes to these three fields restart the sync. Other planning changes leave the
    // running effect alone, and it keeps the snapshot captured when it launched.
    LaunchedEffect(snapshot.waitingAudioAssetKey, snapshot.waitingMusicPlaying, snapshot.waitingVideoSelected) {
        WaitingRoomPlayer.syncForWaitingRoom(snapshot)
    }
    DisposableEffect(Unit) {
        onDispose {
            // This reads model.planning at dispose time, not the captured snapshot. While a
            // meeting is being managed, the waiting-room player keeps running after this content
            // leaves.
            if (model.planning.manageMeetingId == null) {
                WaitingRoomPlayer.release()
                // Clearing the playlist after release means a later sync starts from an empty
                // list.
                WaitingRoomPlayer.setPlaylistUris(emptyList())
            }
        }
    }
    Column(
        modifier = modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(0.dp),
    ) {
        // A null manageId means the create flow; any non-null id opens that meeting's management
        // view.
        if (manageId == null) {
            MeetingPlanningCreateContent(model)
        } else {
            MeetingPlanningManageContent(model, manageId, snapshot)
        }
    }
}
@Composable
private fun MeetingPlanForm(model: MeetingViewModel) {
    val planning = model.planning
    // Plain remember: the form fields reset when this leaves composition or the activity is
    // recreated.
    val title = remember { mutableStateOf("") }
    val peer0 = remember { mutableStateOf("") }
    val peer1 = remember { mutableStateOf("") }
    val scheduled = remember { mutableStateOf(false) }
    val start = remember { mutableStateOf("") }
    val end = remember { mutableStateOf("") }
    val waitingOn = remember { mutableStateOf(false) }
    UiCard(Modifier.fillMaxWidth()) {
        MeetingSetupField(
            label = "会议主题",
            tag = "meeting_plan_title",
            value = title.value,
            placeholder = "请输入会议主题",
            enabled = !planning.busy,
            fontWeight = FontWeight.Medium,
        ) { title.value = it }
    }
    Spacer(Modifier.height(8.dp))
    UiCard(Modifier.fillMaxWidth()) {
        PlanOption(
            title = "预约会议",
            value = if (scheduled.value) "已开启" else "即刻会议",
            tag = "meeting_plan_schedule",
            enabled = !planning.busy,
            click = { scheduled.value = !scheduled.value },
        )
        if (scheduled.value) {
            Label("本机时区 · 点击选择日期和时间", fontSize = 12, color = Ui.sub)
            MeetingDateTimeField(
                label = "开始时间",
                tag = "meeting_plan_start",
                value = start.value,
                enabled = !planning.busy,
                principalId = model.snapshot.principalId.orEmpty(),
            ) { start.value = it }
            MeetingDateTimeField(
                label = "结束时间",
                tag = "meeting_plan_end",
                value = end.value,
                enabled = !planning.busy,
                principalId = model.snapshot.principalId.orEmpty(),
            ) { end.value = it }
        }
    }
    Spacer(Modifier.height(16.dp))
    UiCard(Modifier.fillMaxWidth()) {
        Label("参会联系人（选填）", fontSize = 16, lineHeight = 22, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(2.dp))
        Label("请输入已添加的联系人账号", fontSize = 13, lineHeight = 20, color = Ui.sub)
        Spacer(Modifier.height(12.dp))
        MeetingSetupField(
            label = "联系人账号（可选）",
            tag = "meeting_plan_peer0",
            value = peer0.value,
            placeholder = "请输入联系人账号",
            enabled = !planning.busy,
        ) { peer0.value = it }
        Spacer(Modifier.height(16.dp))
        MeetingSetupField(
            label = "第二位联系人（选填）",
            tag = "meeting_plan_peer1",
            value = peer1.value,
            placeholder = "请输入另一位联系人账号",
            enabled = !planning.busy,
            labelColor = Ui.sub,
        ) { peer1.value = it }
        Spacer(Modifier.height(12.dp))
        PlanOption(
            title = "等候室",
            value = if (waitingOn.value) "开启" else "关闭",
            tag = "meeting_plan_waiting",
            enabled = !planning.busy,
            click = { waitingOn.value = !waitingOn.value },
        )
    }
    Spacer(Modifier.height(14.dp))
    // Creation needs a title that is not blank after trimming, and nothing can be submitted while
    // a request is busy.
    PrimaryButton(
        text = if (planning.busy) "创建中…" else "创建会议",
        enabled = title.value.trim().isNotEmpty() && !planning.busy,
        testTag = "meeting_plan_create",
        onClick = {
            when (
                val result = planning.createMeeting(
                    title = title.value,
                    scheduled = scheduled.value,
                    startOffsetMin = 0,
                    durationMin = 60,
                    peer0 = peer0.value,
                    peer1 = peer1.value,
                    waitingRoom = waitingOn.value,
                    hostName = model.snapshot.displayName?.takeIf { it.isNotBlank() } ?: "Freeq",
                )
            ) {
                is MeetingPlanResult.Planned -> {
                    // Management data for the new id is refreshed before the view switches to that
                    // meeting.
                    planning.refreshManagement(result.meetingId)
                    model.showManageMeeting(result.meetingId)
                }
                is MeetingPlanResult.Rejected -> model.postNotice(result.reason)
            }
        },
    )
}
@Composable
private fun PlanOption(title: String, value: String, tag: String, enabled: Boolean, click: () -> Unit) {
    // The whole row is the button. The 48dp minimum height keeps the touch target at the usual
    // accessibility size even when the labels are small.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .testTag(tag)
            .clickable(
                enabled = enabled,
                role = Role.Button,
                onClick = click,
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight takes the spare width, so the value and chevron sit at the row's end.
        Label(title, modifier = Modifier.weight(1f), fontSize = 14, lineHeight = 22)
        Label(value, fontSize = 13, lineHeight = 20, color = Ui.blue)
        Label("  ›", color = Ui.sub)
    }
}
