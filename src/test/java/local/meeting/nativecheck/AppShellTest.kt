package local.meeting.nativecheck

import android.content.Context
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import local.meeting.stubserver.StubServer
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The app as a user runs it: MainActivity against the server stand-in of the shipped deployment. */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
class AppShellTest {
    init {
        StubServer.shared()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun waitFor(tag: String) = rule.waitUntil(10_000) {
        rule.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun consentAndSignIn(account: String) {
        rule.onNodeWithTag("consent_agree").performClick()
        waitFor("welcome_login")
        rule.onNodeWithTag("welcome_login").performClick()
        rule.onNodeWithTag("login_account").performTextInput(account)
        rule.onNodeWithTag("login_submit").performClick()
        waitFor("tab_settings")
    }

    private fun openSettings(tag: String) {
        rule.onNodeWithTag("tab_settings").performClick()
        rule.onNodeWithTag(tag).performScrollTo().performClick()
    }

    @Test
    fun consentThenSignInReachesTheBusinessScreens() {
        consentAndSignIn("100001")
        val stored = rule.activity.getSharedPreferences("privacy-consent", Context.MODE_PRIVATE)
        assertTrue(stored.getString("policy-fingerprint", null) != null)
        rule.onNodeWithTag("tab_meetings").assertExists()
    }

    @Test
    fun aContactOpensAPrivateChat() {
        consentAndSignIn("100001")
        rule.onNodeWithTag("tab_contacts").performClick()
        waitFor("contacts_row_bob")
        rule.onNodeWithTag("contacts_row_bob").performClick()
        waitFor("chat_peer")
    }

    @Test
    fun signOutThenSignInAgain() {
        consentAndSignIn("100001")
        openSettings("settings_logout")
        waitFor("welcome_login")
        rule.onNodeWithTag("welcome_login").performClick()
        rule.onNodeWithTag("login_account").performTextInput("100002")
        rule.onNodeWithTag("login_submit").performClick()
        waitFor("tab_settings")
    }

    @Test
    fun thirdPartyInformationOpensFromSettings() {
        consentAndSignIn("100001")
        openSettings("settings_third_party")
        waitFor("sdk_notices")
        rule.onNodeWithTag("sdk_notices").performClick()
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("随附声明", substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun resetConsentForgetsTheFingerprintAndCloses() {
        consentAndSignIn("100001")
        openSettings("settings_reset_consent")
        rule.waitUntil(5_000) { rule.activity.isFinishing }
        val stored = ApplicationProvider.getApplicationContext<Context>()
            .getSharedPreferences("privacy-consent", Context.MODE_PRIVATE)
        assertNull(stored.getString("policy-fingerprint", null))
    }
}
