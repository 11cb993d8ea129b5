/*
 * Drives MainActivity end to end under Robolectric against the shared StubServer. It agrees to
 * consent, signs in account 100001, fills the creation form with a title and two peers, then joins
 * the created meeting through the prejoin page and leaves again. The WithoutDeployment runner
 * swaps in the resource package built without the deployment setting, which is why the test first
 * asserts that the bootstrap reports nothing supplied. Each UI step waits on a test tag or on
 * MeetingViewModel state before the next click, so the steps must stay in this order.
 */
package local.meeting.nativecheck

import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import java.util.Properties
import local.meeting.stubserver.StubServer
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The diagnostic path: MainActivity of the app built without deployment.properties (tools/aapt.sh)
 * signs in at the diagnostic endpoint against the server stand-in, creates a 2-3 person meeting and
 * enters its simulated room through the prejoin page.
 */
@RunWith(DiagnosticPathTest.WithoutDeployment::class)
class DiagnosticPathTest {
    /** Robolectric with the resources and assets of the app built without its deployment setting. */
    class WithoutDeployment(test: Class<*>) : RobolectricTestRunner(test) {
        /**
         * Keeps every property the base runner reports and overrides only android_resource_apk.
         * Robolectric then loads the resources and assets of target/nativecheck-diagnostic.ap_
         * instead of those of the default build.
         */
        override fun getBuildSystemApiProperties() = Properties().apply {
            putAll(super.getBuildSystemApiProperties())
            setProperty("android_resource_apk", "target/nativecheck-diagnostic.ap_")
        }
    }

    init {
        // This init block precedes the rule's declaration, so the shared server is requested
        // before the rule launches MainActivity.
        StubServer.shared()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Every step that depends on an asynchronous answer is gated through this helper, bound to the
     * launched activity.
     */
    private fun until(condition: () -> Boolean) = rule.until(rule.activity, condition)

    /**
     * Returns true when at least one semantics node carries the tag. Unlike
     * onNodeWithTag(...).assertExists(), it does not fail while the screen is still loading, so it
     * can be polled.
     */
    private fun shown(tag: String) = rule.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun signsInCreatesAMeetingWithTwoContactsAndEntersItsSimulatedRoom() {
        // Checks the premise of the whole path: with these resources the bootstrap reports no
        // supplied deployment.
        assertFalse(MeetingDeploymentBootstrap.resolve(rule.activity).supplied)
        rule.onNodeWithTag("consent_agree").performClick()
        until { shown("welcome_login") }
        rule.onNodeWithTag("welcome_login").performClick()
        rule.onNodeWithTag("login_account").performTextInput("100001")
        rule.onNodeWithTag("login_submit").performClick()
        // The meetings tab only appears after the sign-in answer arrives, so the creation button
        // is not looked for before then.
        until { shown("tab_meetings") }

        rule.onNodeWithTag("meeting_home_create").performClick()
        rule.onNodeWithTag("meeting_create_title").performTextInput("三人小会")
        rule.onNodeWithTag("meeting_create_peer0").performTextInput("bob")
        rule.onNodeWithTag("meeting_create_peer1").performTextInput("carol")
        // The submit button can lie below the visible part of the form, so it is scrolled into
        // view before the click.
        rule.onNodeWithTag("meeting_create_submit").performScrollTo().performClick()
        until { shown("meeting_create_join") }
        // The creator plus the two peers make three participants, and this text is how the
        // confirmation shows that count.
        assertTrue(rule.onAllNodes(hasText("3 人小房")).fetchSemanticsNodes().isNotEmpty())
        rule.onNodeWithTag("meeting_create_join").performScrollTo().performClick()
        // Fetches the activity's own MeetingViewModel instance, the one the screens drive, so its
        // lifecycle and phase can be polled directly.
        val meeting = ViewModelProvider(rule.activity)[MeetingViewModel::class.java]
        // 加入会议 is enabled once the meeting's lifecycle check is done.
        until { shown("meeting_prejoin") && !meeting.lifecycleBusy }
        rule.onNodeWithTag("meeting_enter").performClick()
        until { meeting.snapshot.phase == MeetingPhase.ROOM }
        rule.onNodeWithTag("meeting_simulation").assertExists()
        println("Diagnostic path: 100001 signed in, created ${meeting.snapshot.meetingId} with bob and carol, in its simulated room")
        // Leaves the room and waits until the model is back at HOME, so the test does not end with
        // the meeting still entered.
        meeting.leave()
        until { meeting.snapshot.phase == MeetingPhase.HOME }
    }
}
