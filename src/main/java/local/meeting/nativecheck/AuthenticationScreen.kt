/*
 * Builds the sign-in screen, where a user types a six-digit numeric account and submits it through
 * onLogin. The account text lives only in this composable's remembered state, and the state is
 * wiped when the lifecycle reaches ON_STOP. Everything else comes from the AuthenticationSnapshot:
 * busy disables input and actions, and error or sessionExpired choose the message. AuthField
 * handles text entry and the clear button, and AuthAction draws both the primary submit button and
 * the smaller text-style links.
 */
package local.meeting.nativecheck

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

/**
 * Shorthand names for shared Ui colours, used by AuthAction and the secondary labels.
 */
private val AuthPrimary = Ui.blue
private val AuthInk = Ui.ink
private val AuthSecondary = Ui.sub

/**
 * A stateless host for its callbacks. It only reports events upward, and the snapshot decides the
 * busy and error display.
 */
@Composable
internal fun AuthenticationScreen(
    snapshot: AuthenticationSnapshot,
    onLogin: (String) -> Unit,
    onBack: () -> Unit,
    onInformation: (String) -> Unit,
    onPrivacy: () -> Unit = { onInformation("隐私政策暂未配置。") },
) {
    // Local state, not part of the snapshot. It survives recomposition but is reset by the ON_STOP
    // observer below.
    var account by remember { mutableStateOf("") }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on the lifecycle, so a different owner re-registers the observer. onDispose removes it
    // so no stale observer keeps writing to account.
    DisposableEffect(lifecycle) {
        // Clear the entered account whenever the screen leaves the foreground.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) account = ""
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    // matches tests the whole string, so only exactly six ASCII digits pass: "123456" is valid,
    // while "12345" and "1234567" are not.
    val valid = account.matches(Regex("[0-9]{6}"))
    // The when has no else branch, so the listed cases must cover every value of the error type. A
    // reported error wins over sessionExpired, and with neither set no message is shown.
    val error = when (snapshot.error) {
        AuthenticationError.DENIED -> "无法登录，请检查 6 位数字账号或联系管理员。"
        AuthenticationError.UNAVAILABLE -> "暂时无法登录，请稍后再试。"
        AuthenticationError.RECOVERY_REQUIRED -> "请返回登录后重新输入账号。"
        null -> if (snapshot.sessionExpired) "登录已失效，请重新输入账号。" else null
    }
    // Insets and IME padding come before verticalScroll, so the column shrinks above the keyboard
    // and its content scrolls inside the remaining space.
    Column(
        Modifier.fillMaxSize()
            .background(Ui.surface)
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .imePadding()
            .verticalScroll(rememberScrollState())
    ) {
        // A 48dp touch target that is disabled while busy, so the user cannot leave mid-request.
        Box(
            Modifier.padding(start = 8.dp, top = 4.dp).size(48.dp)
                .testTag("login_back")
                .clickable(enabled = !snapshot.busy, role = Role.Button, onClick = onBack)
                .semantics { contentDescription = "返回欢迎页" },
            contentAlignment = Alignment.Center
        ) { UiIcon("back", Ui.ink, Modifier.size(24.dp)) }
        Column(Modifier.fillMaxWidth().padding(start = 24.dp, top = 22.dp, end = 24.dp, bottom = 24.dp)) {
            Label("账号登录", Modifier.testTag("login_title").semantics { heading() }, 28, 35, weight = FontWeight.SemiBold)
            Label("输入分配给您的 6 位数字账号", Modifier.padding(top = 8.dp), 14, 21, Ui.sub)
            Spacer(Modifier.height(32.dp))
            // The filter accepts zero to six ASCII digits and otherwise drops the edit, keeping
            // the old value. For example, pasting "1234567" or typing "12a" leaves account
            // unchanged.
            AuthField(
                label = "6 位数字账号",
                placeholder = "请输入 6 位数字",
                tag = "login_account",
                value = account,
                enabled = !snapshot.busy,
            ) { if (it.matches(Regex("[0-9]{0,6}"))) account = it }
            Label("无需密码，输入账号即可登录", Modifier.padding(top = 16.dp), 13, 20, AuthSecondary)
            // The minimum height reserves room for the error line, so the button does not jump
            // when a message appears. The polite live region lets screen readers announce the
            // message.
            Box(Modifier.fillMaxWidth().heightIn(min = 32.dp).padding(top = 8.dp), contentAlignment = Alignment.CenterStart) {
                error?.let { Label(it, Modifier.testTag("auth_error").semantics { liveRegion = LiveRegionMode.Polite }, 12, 18, Ui.red) }
            }
            // Enabled only for a valid account while not busy. The lambda reads account at click
            // time, so it always submits the current text.
            AuthAction(
                if (snapshot.busy) "正在登录…" else "登录",
                "login_submit",
                valid && !snapshot.busy,
                true,
                Modifier.fillMaxWidth().padding(top = 16.dp),
            ) { onLogin(account) }
            Label("还没有账号？请联系管理员领取", Modifier.padding(top = 18.dp), 13, 20, AuthSecondary)
            // Neither link checks busy, so both remain tappable during a login request.
            Row(Modifier.fillMaxWidth().padding(top = 18.dp)) {
                AuthAction("用户协议", "user_terms", true, false) { onInformation("用户协议内容暂不可用，请稍后再试。") }
                AuthAction("隐私政策", "privacy_policy", true, false, action = onPrivacy)
            }
        }
    }
}

/**
 * Wraps BasicTextField with a label, a placeholder and a clear button. All value changes,
 * including clearing, go back through the caller's onValueChange.
 */
@Composable
private fun AuthField(
    label: String,
    placeholder: String,
    tag: String,
    value: String,
    enabled: Boolean,
    onValueChange: (String) -> Unit,
) {
    // Focus is tracked here only to pass it to nativeFieldSurface for styling.
    var focused by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Label(label, size = 14, lineHeight = 21, color = Ui.ink, weight = FontWeight.Medium)
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth().heightIn(min = 60.dp)
                .onFocusChanged { focused = it.isFocused }
                .nativeFieldSurface(focused, enabled)
                .padding(start = 16.dp, end = 6.dp)
                .testTag(tag)
                .semantics { contentDescription = label },
            enabled = enabled,
            textStyle = TextStyle(color = Ui.ink, fontSize = 20.sp, fontFamily = StitchTypography.body, lineHeight = 28.sp, platformStyle = PlatformTextStyle(false)),
            keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Number),
            singleLine = true,
            decorationBox = { inner ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The placeholder is drawn in the same Box as the inner field and only while
                    // the value is empty, so it sits behind the cursor rather than beside it.
                    Box(Modifier.weight(1f).padding(vertical = 12.dp)) {
                        if (value.isEmpty()) Label(placeholder, size = 16, lineHeight = 24, color = Ui.sub)
                        inner()
                    }
                    // Shown only when there is text. Its empty string also passes the caller's 0–6
                    // digit filter, so clearing is always accepted.
                    if (value.isNotEmpty()) {
                        Box(
                            Modifier.size(48.dp).testTag("login_clear")
                                .clickable(enabled = enabled, role = Role.Button) { onValueChange("") }
                                .semantics { contentDescription = "清空账号" },
                            contentAlignment = Alignment.Center
                        ) { UiIcon("cancel", Ui.sub, Modifier.size(20.dp)) }
                    }
                }
            }
        )
    }
}

/**
 * A single clickable box used in two styles. primary gives the filled 52dp button, and the other
 * style gives a transparent 48dp text link.
 */
@Composable
private fun AuthAction(
    text: String,
    tag: String,
    enabled: Boolean,
    primary: Boolean,
    modifier: Modifier = Modifier,
    action: () -> Unit,
) {
    // clip comes before background and clickable, so both the fill and the ripple keep the 12dp
    // rounded shape. padding comes after clickable, so the padded area is still tappable.
    Box(
        modifier.testTag(tag).heightIn(min = if (primary) 52.dp else 48.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(if (primary) (if (enabled) AuthPrimary else Ui.disabled) else androidx.compose.ui.graphics.Color.Transparent)
            .clickable(enabled = enabled, role = Role.Button, onClick = action)
            .padding(horizontal = if (primary) 16.dp else 8.dp),
        contentAlignment = Alignment.Center
    ) {
        // A disabled primary button switches to the disabled ink on a disabled fill. Secondary
        // links always use AuthPrimary text, whatever enabled is.
        Label(
            text,
            size = if (primary) 17 else 12,
            lineHeight = if (primary) 26 else 18,
            color = if (primary) (if (enabled) androidx.compose.ui.graphics.Color.White else Ui.disabledInk) else AuthPrimary,
            weight = if (primary) FontWeight.Medium else FontWeight.Normal,
        )
    }
}
