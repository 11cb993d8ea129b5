package local.meeting.nativecheck

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/**
 * The meeting home: join by number, a quick meeting, create or schedule, my meetings and plans,
 * rejoining the last meeting, the message the last meeting ended with, and the received
 * invitations. Quick meetings and the plans list need the planning module.
 */
@Composable
fun MeetingHome(model: MeetingViewModel, invitations: MeetingInvitationsViewModel?, principalId: String) {
    val snapshot = model.snapshot
    // The exit reason already names its code; a media failure shows only when the meeting ended
    // without one.
    val lastMessage = snapshot.exitReason ?: snapshot.firstMediaFailure?.let { failure ->
        "音视频异常（${failure.code}）" + failure.detail.takeIf(String::isNotBlank)?.let { "：$it" }.orEmpty()
    }
    Column(
        Modifier.fillMaxSize().background(Ui.bg).windowInsetsPadding(WindowInsets.safeDrawing).testTag("meeting_home"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        UiHeader("会议")
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Label("当前账号：${accountLabel(principalId)}", Modifier.testTag("meeting_home_account"), 13, 20, Ui.sub)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                UiButton("加入会议", "meeting_home_join", modifier = Modifier.weight(1f), onClick = model::openJoin)
                if (model.planning != null) {
                    UiButton("快速会议", "meeting_home_quick", modifier = Modifier.weight(1f), onClick = model::quickCreate)
                }
            }
            if (model.planning != null || model.creator != null) {
                UiButton("创建或预约会议", "meeting_home_create", secondary = true, onClick = model::openCreate)
            }
            if (model.planning != null) {
                UiButton("我的会议与预约", "meeting_home_plans", secondary = true, onClick = model::openPlans)
            }
            snapshot.rejoinLocator?.let { locator ->
                UiButton("重新加入上次会议 $locator", "meeting_home_rejoin", secondary = true, onClick = model::retryLastMeeting)
            }
            if (lastMessage != null) {
                Label(lastMessage, Modifier.testTag("meeting_home_message"), 13, 20, Ui.red)
            }
        }
        // The home inbox lists pending invitations; accepting one verifies the meeting and joins it.
        if (invitations != null) {
            Box(Modifier.weight(1f).fillMaxWidth().padding(horizontal = 20.dp)) {
                MeetingInvitationsContent(
                    invitations,
                    receiver = true,
                    homeLayout = true,
                    continueMeeting = model::prepareInvitationAndJoin
                )
            }
        }
    }
}
