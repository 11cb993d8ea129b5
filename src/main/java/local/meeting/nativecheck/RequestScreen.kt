/*
 * Draws the received friend request as a full screen: a card with the request number, one status
 * line, accept and reject buttons, a retry button only after an attempt had no effect, and a
 * button that opens the service controls. Everything shown comes from the snapshot and the two
 * flags passed in, and each button only calls its callback.
 */
package local.meeting.nativecheck

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import meeting.contacts.RequestAction

/** The received friend request: accept, reject, try again after no effect, close. */
@Composable
fun RequestScreen(
    snapshot: RequestSnapshot,
    onAccept: () -> Unit,
    onReject: () -> Unit,
    onRetry: () -> Unit,
    onClose: () -> Unit,
    onShowControls: () -> Unit,
    localHttpConnected: Boolean,
    connecting: Boolean,
) {
    // System back closes the screen, the same as the header's back arrow.
    BackHandler(onBack = onClose)
    Column(Modifier.fillMaxSize().background(Ui.bg).windowInsetsPadding(WindowInsets.safeDrawing)) {
        UiHeader("好友请求", back = onClose)
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            UiCard {
                Label("请求编号", size = 12, lineHeight = 18, color = Ui.sub)
                Label(snapshot.requestId, Modifier.testTag("request_id"), 15, 22)
            }
            // Only REJECT gives 拒绝, so a null action (nothing tried yet) reads as 接受; after a
            // rejection with no effect the status reads 拒绝未生效，可以重试。
            val verb = if (snapshot.action == RequestAction.REJECT) "拒绝" else "接受"
            Label(
                when {
                    !localHttpConnected -> "未连接本地服务，登录后可处理好友请求。"
                    connecting -> "正在${verb}好友请求…"
                    snapshot.phase == RequestPhase.NO_EFFECT -> "${verb}未生效，可以重试。"
                    else -> "可以接受或拒绝该好友请求。"
                },
                Modifier.testTag("request_status"), 14, 20, Ui.sub,
            )
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Both choices stay enabled in NO_EFFECT, so the user may switch to the other
                // action instead of retrying.
                UiButton("接受", "request_accept", enabled = localHttpConnected && !connecting, modifier = Modifier.weight(1f), onClick = onAccept)
                UiButton("拒绝", "request_reject", enabled = localHttpConnected && !connecting, secondary = true, modifier = Modifier.weight(1f), onClick = onReject)
            }
            if (snapshot.phase == RequestPhase.NO_EFFECT) {
                // Retry needs no connecting check: it shows only in NO_EFFECT, which excludes
                // RUNNING.
                UiButton("重试", "request_retry", enabled = localHttpConnected, secondary = true, onClick = onRetry)
            }
            UiButton("服务连接", "request_controls", secondary = true, onClick = onShowControls)
        }
    }
}
