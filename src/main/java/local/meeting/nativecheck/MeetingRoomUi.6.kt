package local.meeting.nativecheck

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

private val RoomDanger = Ui.red
/**
 * With no else branch, a new MicrophoneState value will not compile until it gets a label here.
 */
fun roomMicrophoneStatus(state: MicrophoneState): String = when (state) {
    MicrophoneState.OFF -> "麦克风已关闭"
    MicrophoneState.PERMISSION_PENDING -> "等待麦克风授权"
    MicrophoneState.REQUESTED_UNVERIFIED -> "已请求开启麦克风 · 采集未确认"
    MicrophoneState.DENIED -> "麦克风权限未获授权"
    MicrophoneState.STOPPING -> "正在关闭麦克风"
    MicrophoneState.STOP_UNKNOWN -> "麦克风停止结果待确认"
}

@Composable
private fun RoomMemberRow(id: String, display: String, detail: String, canRemove: Boolean, removeEnabled: Boolean, muted: Boolean, remove: () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth().heightIn(min = 80.dp).padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
        MeetingAvatar(40, 24)
        Column(modifier = Modifier.weight(1f).padding(start = 14.dp)) {
            Label(display, size = 16, lineHeight = 24, weight = FontWeight.Medium)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Label(detail, size = 12, lineHeight = 20, color = Ui.sub)
                if (muted) {
                    // The gap is added only with the muted icon, so unmuted rows end flush after
                    // the detail text.
                    Spacer(Modifier.width(6.dp))
                    StitchAsset(R.drawable.stitch_22_6, Modifier.size(14.dp), RoomDanger)
                }
            }
        }
        // The remove action sits at the row's end and is only shown for removable members
        if (canRemove) {
            // The tag carries the member id so each row's remove button can be found on its own. A
            // disabled button stays visible but ignores taps, and the 48dp minimum height keeps
            // the touch target usable.
            Box(modifier = Modifier.heightIn(min = 48.dp).testTag("meeting_remove_$id").clickable(enabled = removeEnabled, role = Role.Button, onClick = remove).padding(horizontal = 12.dp), contentAlignment = Alignment.Center) {
                // A greyed label marks a remove action that is shown but not currently allowed.
                Label("移除", size = 14, color = if (removeEnabled) RoomDanger else Ui.sub)
            }
        }
    }
}

@Composable
fun MeetingRoomScreenContent(chatPanel: MeetingViewModel, textViewModel: MeetingTextViewModel?, scope: ColumnScope) {
    with(scope) {
        // Without a text view model the chat area shows a notice instead.
        if (textViewModel != null) { MeetingTextContent(textViewModel, chatPanel) }
        else Label("聊天服务暂未配置。", color = Ui.sub)
    }
}
