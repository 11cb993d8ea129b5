package local.meeting.nativecheck

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import local.meeting.stubserver.StubServer
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class ZzShotsTest {
    init { runCatching { StubServer.shared() } }
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private fun shot(name: String) {
        rule.waitForIdle()
        val v = rule.activity.window.decorView
        val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888); v.draw(Canvas(b))
        File("/tmp/shots/$name.png").outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
    private fun waitFor(tag: String) = rule.waitUntil(10_000) { rule.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty() }
    @Test fun shots() {
        rule.onNodeWithTag("consent_agree").performClick(); waitFor("welcome_login"); shot("1-welcome")
        rule.onNodeWithTag("welcome_login").performClick(); shot("2-login")
        rule.onNodeWithTag("login_account").performTextInput("100001")
        rule.onNodeWithTag("login_submit").performClick(); waitFor("tab_settings"); Thread.sleep(500); shot("3-home")
        rule.onNodeWithTag("tab_contacts").performClick(); waitFor("contacts_row_bob"); shot("4-contacts")
        rule.onNodeWithTag("contacts_row_bob").performClick(); waitFor("chat_peer"); Thread.sleep(500); shot("5-chat")
        rule.onNodeWithTag("tab_settings").performClick(); shot("6-settings")
        rule.onNodeWithTag("tab_meetings").performClick(); shot("7-meetings")
    }
}
