package local.meeting.nativecheck

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

private val RoomDanger = Ui.red

private fun intStateValue1(state: MutableIntState): Int = state.intValue

private fun intStateValue2(state: MutableIntState): Int = state.intValue

private fun intStateValue3(state: MutableIntState): Int = state.intValue

private fun refreshMeetingMembers(
    model: MeetingViewModel,
    snapshot: MeetingSnapshot,
    state: MutableState<String>,
) {
    state.value = "members"
    model.refreshMeetingLifecycle()
    // When planning is null, only the lifecycle refresh runs.
    model.planning?.refreshManagement(snapshot.meetingId)
}

@Composable
private fun ColumnScope.MeetingRoomLeaveSheet(
    snapshot: MeetingSnapshot,
    isHost: Boolean,
    model: MeetingViewModel,
    state: MutableState<String>,
    leaveDisabled: Boolean,
    isSharing: Boolean,
) {
    // A blank title falls back to "会议".
    Label("会议主题：${snapshot.title.ifBlank { "会议" }}", sizeSp = 14, lineHeightSp = 21, color = Ui.sub)
    Label(
        when {
            // The "end" check comes first so the confirm text wins over the host prompt.
            state.value == "end" -> "结束后所有参会者都将退出，请确认后继续。"
            isHost -> "请选择仅自己离开，或结束所有人的会议。"
            else -> "离开仅退出你当前的会议连接。"
        },
        sizeSp = 14,
        lineHeightSp = 21,
    )
    Box(Modifier.fillMaxWidth().padding(vertical = 8.dp).height(1.dp).background(Ui.line))
    // Ending for everyone takes two steps: the host button below only sets state to "end", and
    // only this confirm button calls endMeeting. Its enabled check repeats isHost, so a non-host
    // never gets a working confirm, even if state already reads "end".
    if (state.value == "end") {
        UiButton(
            text = "确认结束所有人的会议",
            onClick = { state.value = ""; model.endMeeting() },
            enabled = isHost && !model.lifecycleBusy,
            prominent = true,
            cornerRadius = 9,
            prominentColor = RoomDanger,
            testTag = "meeting_end_confirm",
        )
    } else {
        Label("仅退出本次会议，不结束其他成员的会议。", sizeSp = 13, lineHeightSp = 18, color = Ui.sub)
        UiButton(
            text = "仅我离开",
            onClick = { state.value = ""; model.leave() },
            enabled = !leaveDisabled,
            cornerRadius = 9,
            testTag = "meeting_leave_confirm",
        )
        if (isHost) {
            Label(
                "结束本次会议，所有成员将无法继续参与。",
                sizeSp = 13,
                lineHeightSp = 18,
                color = Ui.sub,
                modifier = Modifier.padding(top = 8.dp),
            )
            UiButton(
                text = "结束所有人的会议",
                onClick = { state.value = "end" },
                enabled = !model.lifecycleBusy,
                prominent = true,
                safetyPrimary = true,
                cornerRadius = 9,
                dangerColor = RoomDanger,
                disabledBackgroundColor = RoomDanger,
                testTag = "meeting_end",
            )
        }
    }
    // Shown in both the leave and the end-confirm modes.
    if (isSharing) {
        Label("离开或结束会议时，将停止本机屏幕共享。", sizeSp = 12, lineHeightSp = 20, color = Ui.sub)
    }
    UiButton(
        text = "取消",
        onClick = { state.value = "" },
        safetyPrimary = true,
        cornerRadius = 9,
        prominentColor = Ui.bg,
        dangerColor = Ui.ink,
        disabledBackgroundColor = Color.Transparent,
        testTag = "meeting_leave_cancel",
    )
}
