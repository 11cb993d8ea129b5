/*
 * Shows third-party SDK and component information as either an overview or the full text of one
 * notice file from the app assets. One nullable state holds the chosen asset name. The overview
 * buttons set it, the header back action clears it, and the text is reloaded whenever it changes.
 */
package local.meeting.nativecheck

import android.graphics.Color
import android.widget.TextView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

@Composable
fun ThirdPartyInformationScreen(back: () -> Unit) {
    // System back always calls back directly, even while a notice is open. Only the header action
    // returns to the overview first.
    BackHandler(onBack = back)
    val context = LocalContext.current
    // Asset file name of the notice being shown, or null for the overview
    var notices by remember { mutableStateOf<String?>(null) }
    // Keyed on notices, so the asset is read once per selection rather than on every
    // recomposition. Any read failure yields null, which the label below replaces with a fallback
    // message.
    val text = remember(notices) {
        notices?.let { file ->
            try { context.assets.open(file).bufferedReader().use { it.readText() } } catch (e: Exception) { null }
        }
    }
    Column(Modifier.fillMaxSize().background(Ui.bg).windowInsetsPadding(WindowInsets.safeDrawing), Arrangement.Top, Alignment.Start) {
        UiHeader("第三方 SDK 信息", { if (notices != null) notices = null else back() })
        Column(Modifier.verticalScroll(rememberScrollState()).padding(20.dp), Arrangement.spacedBy(16.dp), Alignment.Start) {
            if (notices == null) {
                // The lists come from string resources shown through a platform TextView at size
                // 18 in the theme ink colour.
                UiCard { AndroidView(factory = { ctx -> TextView(ctx).apply { setText(R.string.third_party_sdk_list); setTextColor(Ui.ink.toArgb()); textSize = 18f } }) }
                UiCard { AndroidView(factory = { ctx -> TextView(ctx).apply { setText(R.string.android_components_list); setTextColor(Ui.ink.toArgb()); textSize = 18f } }) }
                // Each button only sets the state, and the text block above then loads the named
                // asset.
                UiButton("查看 SDK 随附声明", "sdk_notices") { notices = "THIRD_PARTY_NOTICES.txt" }
                UiButton("查看组件随附声明", "component_notices") { notices = "THIRD_PARTY_COMPONENT_NOTICES.txt" }
            } else Label(text ?: "内容暂未提供", size = 14, lineHeight = 24)
        }
    }
}
