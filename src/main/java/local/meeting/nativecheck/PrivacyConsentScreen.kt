/*
 * Shows a full-screen privacy consent prompt whose only outputs are the caller's close and accept
 * callbacks. A local showPolicy flag swaps the whole screen for PrivacyPolicyScreen and back
 * again. When policy.configured is false, only an explanation and an exit button are shown.
 */
package local.meeting.nativecheck

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun PrivacyConsentScreen(policy: PrivacyPolicy, close: () -> Unit, accept: () -> Unit) {
    // The flag is kept with remember rather than rememberSaveable, so it survives recomposition
    // but starts again at false whenever this composable re-enters composition.
    var showPolicy by remember { mutableStateOf(false) }
    // Returning before BackHandler means close is not registered while the policy is shown;
    // closing the policy sets showPolicy back to false and re-shows this screen.
    if (showPolicy) {
        PrivacyPolicyScreen(policy) { showPolicy = false }
        return
    }
    // System back behaves like the exit button and calls close; it never counts as consent.
    BackHandler(onBack = close)
    // Modifier order matters: the background is drawn before the inset padding, so it also fills
    // behind the system bars. The 24dp padding comes after verticalScroll, so it scrolls with the
    // content rather than staying fixed around it.
    Column(
        Modifier.fillMaxSize().background(Ui.bg).windowInsetsPadding(WindowInsets.safeDrawing)
            .verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        UiIcon("shield", Ui.blue, Modifier.size(40.dp))
        Label("隐私保护提示", size = 26, lineHeight = 32, bold = true)
        // Without a configured policy no agree button exists, so accept is unreachable and exit
        // is the only choice.
        if (policy.configured) {
            Label(
                "欢迎使用企业会议。请先阅读隐私政策，了解我们如何处理账号、会议、消息和设备相关信息，以及您享有的权利。",
                size = 16,
                lineHeight = 26,
            )
            Label(
                "为提供会议和聊天，应用使用腾讯云实时音视频及即时通信 SDK，涉及设备和网络信息；开启麦克风或屏幕共享时，还会处理声音或共享画面。",
                size = 16,
                lineHeight = 26,
            )
            Label("您可以选择不同意并退出；同意后才会启动相关服务。", size = 16, lineHeight = 26)
            // Opening the policy only flips local state and does not notify the caller.
            UiButton("查看隐私政策", "consent_read", secondary = true) { showPolicy = true }
            // This button is the only path to accept.
            UiButton("同意并继续", "consent_agree", onClick = accept)
            // This is styled to look weaker than the agree button: page-coloured fill, subdued
            // text and no visible border. It still calls close, exactly like system back.
            UiButton(
                "不同意并退出",
                "consent_exit",
                secondary = true,
                fill = Ui.bg,
                textColor = Ui.sub,
                borderColor = Color.Transparent,
                onClick = close,
            )
        } else {
            Label("隐私政策暂不可用，请稍后再试或联系 privacy@contact.example。", size = 16, lineHeight = 26)
            // The tag string is the same as the exit button in the configured branch, so this
            // button can be found by the same tag in either state.
            UiButton("退出", "consent_exit", secondary = true, onClick = close)
        }
    }
}
