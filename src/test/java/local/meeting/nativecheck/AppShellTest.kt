/*
 * Drives MainActivity end to end through Compose test tags against the shared StubServer, and
 * every test starts with consent and sign-in before it walks one user path. The helpers wrap the
 * recurring steps: waitFor polls the semantics tree for a tag, until waits on view-model state of
 * the same activity, and the room helpers join by meeting number and leave through the confirm
 * dialog. View models are read through ViewModelProvider on rule.activity, so the test observes
 * the same instances the screens hold.
 */
package local.meeting.nativecheck

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import local.meeting.stubserver.StubServer
import local.meeting.stubserver.createMeeting
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The app as a user runs it: MainActivity against the server stand-in of the shipped deployment. */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
class AppShellTest {
    /**
     * Obtained through StubServer.shared() and never stopped in this class, unlike the per-test
     * servers of the other test classes; direct changes to it are made while holding server.lock.
     */
    private val server = StubServer.shared()

    /**
     * Launches MainActivity for each test; both the Compose nodes and the activity used for view
     * models come from this rule.
     */
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Uses onAllNodes(...).fetchSemanticsNodes() rather than an assertion, so a missing node means
     * keep polling instead of failing; waitUntil gives up after 10 000 ms.
     */
    private fun waitFor(tag: String) = rule.waitUntil(10_000) {
        rule.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Runs the first-start path of consent, the welcome sign-in, the account field and submit,
     * typing only the account; it returns once the settings tab exists, which shows the business
     * screens are up.
     */
    private fun consentAndSignIn(account: String) {
        rule.onNodeWithTag("consent_agree").performClick()
        waitFor("welcome_login")
        rule.onNodeWithTag("welcome_login").performClick()
        rule.onNodeWithTag("login_account").performTextInput(account)
        rule.onNodeWithTag("login_submit").performClick()
        waitFor("tab_settings")
    }

    /** Waits for [condition] on this activity (TestSupport.until). */
    private fun until(condition: () -> Boolean) = rule.until(rule.activity, condition)

    /** Joins a new meeting of alice's by its number from the home page; returns the meeting model. */
    private fun enterRoom(): MeetingViewModel {
        // Created directly on the server while holding server.lock, with a fixed title and host;
        // only the returned number is typed into the app.
        val meeting = synchronized(server.lock) { server.createMeeting("周会", "alice") }
        rule.onNodeWithTag("meeting_home_join").performClick()
        rule.onNodeWithTag("meeting_number").performTextInput(meeting.number)
        rule.onNodeWithTag("meeting_continue").performClick()
        // The provider on the activity returns the instance the room screen uses, so its phase
        // reflects the join that the clicks above started.
        val model = ViewModelProvider(rule.activity)[MeetingViewModel::class.java]
        // Returns only after the model reports ROOM, so callers can rely on being inside the room.
        until { model.snapshot.phase == MeetingPhase.ROOM }
        return model
    }

    /**
     * Leaving needs the confirm step; the helper returns only when the meeting home is shown
     * again, which later steps such as the create button need.
     */
    private fun leaveRoom() {
        rule.onNodeWithTag("meeting_leave").performClick()
        rule.onNodeWithTag("meeting_leave_confirm").performClick()
        waitFor("meeting_home")
    }

    /**
     * Settings entries can lie below the visible area, so each one is scrolled into view before
     * the click.
     */
    private fun openSettings(tag: String) {
        rule.onNodeWithTag("tab_settings").performClick()
        rule.onNodeWithTag(tag).performScrollTo().performClick()
    }

    @Test
    fun consentThenSignInReachesTheBusinessScreens() {
        consentAndSignIn("100001")
        // The consent step must have stored a policy fingerprint in the privacy-consent
        // preferences; only that it is present is checked, not its value.
        val stored = rule.activity.getSharedPreferences("privacy-consent", Context.MODE_PRIVATE)
        assertTrue(stored.getString("policy-fingerprint", null) != null)
        rule.onNodeWithTag("tab_meetings").assertExists()
    }

    @Test
    fun aContactOpensAPrivateChat() {
        // Relies on the server data making bob a contact of the account 100001, so his row appears
        // and opens the chat with him as peer.
        consentAndSignIn("100001")
        rule.onNodeWithTag("tab_contacts").performClick()
        waitFor("contacts_row_bob")
        rule.onNodeWithTag("contacts_row_bob").performClick()
        waitFor("chat_peer")
    }

    @Test
    fun anUnknownAccountShowsNotFoundOnTheAddPage() {
        consentAndSignIn("100001")
        rule.onNodeWithTag("tab_contacts").performClick()
        rule.onNodeWithTag("contacts_add").performClick()
        // 100099 has six digits, so it passes the local check and reaches the server, which knows
        // no such account; the wait is for the not-found text.
        rule.onNodeWithTag("contacts_lookup_account").performTextInput("100099")
        rule.onNodeWithTag("contacts_lookup").performClick()
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("未找到该账号")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun theRoomChatDraftHasItsWidthAndSends() {
        consentAndSignIn("100001")
        enterRoom()
        rule.onNodeWithTag("meeting_chat_open").performClick()
        val text = ViewModelProvider(rule.activity)[MeetingTextViewModel::class.java]
        // The chat joins on the room's next lifecycle refresh, which comes within five seconds.
        until { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); text.joined }
        // A laid-out width above zero shows the draft field really has room and is not collapsed
        // to nothing.
        assertTrue(rule.onNodeWithTag("meeting_text_input").fetchSemanticsNode().size.width > 0)
        rule.onNodeWithTag("meeting_text_input").performTextInput("大家好")
        rule.onNodeWithTag("meeting_text_send").performClick()
        // The send counts only once the message is back in the text model's list with alice, the
        // principal of 100001, as sender.
        until { text.messages.any { it.senderId == "alice" && it.text == "大家好" } }
        // The chat panel is closed before leaveRoom, which then clicks the room's own controls.
        rule.onNodeWithTag("panel_close").performClick()
        leaveRoom()
    }

    @Test
    fun inARoomInvitationsCanBeSentWithoutAnotherAction() {
        consentAndSignIn("100001")
        val meeting = enterRoom()
        val invitations = ViewModelProvider(rule.activity)[MeetingInvitationsViewModel::class.java]
        // No tap selects the meeting for invitations: entering the room alone must make canSend
        // true and select the room's own title.
        until { invitations.snapshot.canSend }
        assertEquals(meeting.snapshot.title, invitations.snapshot.selectedTitle)
        leaveRoom()
    }

    @Test
    fun afterLeavingARoomCreateOpensTheEmptyForm() {
        consentAndSignIn("100001")
        val meeting = enterRoom()
        // The room's panel is loaded whole (management, then its controls) before leaving.
        until { meeting.planningSnapshot.management != null && meeting.planningSnapshot.controlsVerified }
        leaveRoom()
        // After leaving, create must open an empty form, and the left room's management is gone
        // from the planning snapshot.
        rule.onNodeWithTag("meeting_home_create").performClick()
        waitFor("meeting_plan_title")
        assertNull(meeting.planningSnapshot.management)
    }

    @Test
    fun aTapOnASheetsTitleKeepsItOpen() {
        consentAndSignIn("100001")
        openSettings("settings_permissions")
        // Taps the sheet's title text, the node with that text that has no click action;
        // panel_close still existing proves the tap did not dismiss the sheet.
        rule.onNode(hasText("权限说明") and !hasClickAction()).performClick()
        rule.onNodeWithTag("panel_close").assertExists()
    }

    @Test
    fun signOutThenSignInAgain() {
        consentAndSignIn("100001")
        // Sign-out returns to the welcome screen; the second sign-in uses another account, 100002,
        // and must reach the business screens again.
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
        // The notices load after the tap; this waits up to five seconds for any node whose text
        // contains the notice phrase.
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("随附声明", substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun resetConsentForgetsTheFingerprintAndCloses() {
        consentAndSignIn("100001")
        openSettings("settings_reset_consent")
        // Resetting consent finishes the activity; waitUntil polls isFinishing for up to five
        // seconds.
        rule.waitUntil(5_000) { rule.activity.isFinishing }
        // Read through the application context because the activity is finishing; the stored
        // fingerprint must be gone.
        val stored = ApplicationProvider.getApplicationContext<Context>()
            .getSharedPreferences("privacy-consent", Context.MODE_PRIVATE)
        assertNull(stored.getString("policy-fingerprint", null))
    }
}
