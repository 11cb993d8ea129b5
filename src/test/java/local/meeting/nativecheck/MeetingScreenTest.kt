/*
 * Drives the meeting screens under Robolectric through their Compose test tags. It uses view
 * models built by ClientEntryWiring and signed in against the shared stub server, with media
 * either through the shipped deployment or simulated. A RuleChain registers the compose rule's
 * host activity before the rule launches it. Each test creates a server meeting under the server
 * lock, builds models that are recorded for teardown, taps tags, and waits on model snapshots or
 * server state. Teardown exits the extra TRTC clouds, leaves every model, and waits until none is
 * still exiting. The last test checks RemoteShareZoom.baseScale directly with fixed sizes.
 */
package local.meeting.nativecheck

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import androidx.compose.ui.test.swipe
import androidx.compose.ui.unit.IntSize
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.tencent.rtmp.ui.TXCloudVideoView
import com.tencent.trtc.TRTCCloud
import com.tencent.trtc.TRTCCloudDef
import local.meeting.stubserver.StubMeeting
import local.meeting.stubserver.StubServer
import local.meeting.stubserver.createMeeting
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runners.model.Statement
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The meeting screens driven by their test tags, on the view model the app builds, against the stand-ins. */
@RunWith(AndroidJUnit4::class)
class MeetingScreenTest {
    private val rule = createComposeRule()

    // The rule's host activity is declared by no manifest here, so it is made known before launch.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                val host = ComponentName(ApplicationProvider.getApplicationContext(), ComponentActivity::class.java)
                shadowOf(ApplicationProvider.getApplicationContext<Application>().packageManager).apply {
                    addActivityIfNotPresent(host)
                    // The MAIN/LAUNCHER filter gives the shadow package manager an intent filter
                    // that resolves to the registered activity.
                    addIntentFilterForActivity(host, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
                }
                // Only after the registration does the inner compose rule run and start its
                // activity.
                base.evaluate()
            }
        }
    }.around(rule)

    /**
     * The server instance is shared across tests, so its meetings are created and read under
     * server.lock throughout.
     */
    private val server = StubServer.shared()
    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Every model and extra cloud a test makes is kept here so teardown can release it.
     */
    private val models = mutableListOf<MeetingViewModel>()
    private val clouds = mutableListOf<TRTCCloud>()

    // Every room is left, so the next test can take the shared TRTC cloud again.
    @After
    fun leaveRooms() {
        // Extra clouds exit their rooms before the models leave; the wait then blocks until no
        // model remains in EXITING.
        clouds.forEach { it.exitRoom() }
        models.forEach { it.leave() }
        waitFor { models.none { it.snapshot.phase == MeetingPhase.EXITING } }
    }

    /** The model the app builds: the shipped deployment (media through the TRTC stand-in), or none (simulated). */
    private fun model(account: String, supplied: Boolean = true): MeetingViewModel {
        // When supplied is false the deployment is null, and the same flag also reaches
        // createMeeting, which gives the simulated wiring.
        val deployment = MeetingDeploymentBootstrap.resolve(context).profile.takeIf { supplied }
        return ClientEntryWiring.createMeeting(context, deployment, supplied).also {
            // A sign-in result other than Business makes the cast throw, which fails the test
            // before any screen is set up.
            it.attachAuthenticated((LocalRequestSession.signInAccount(server.origin, account) as SignInResult.Business).session)
            models += it
        }
    }

    private fun meetingOf(title: String, host: String): StubMeeting = synchronized(server.lock) { server.createMeeting(title, host) }

    /** Waits for worker results, doing the host's part for each foreground service the app starts. */
    private fun waitFor(condition: () -> Boolean) = rule.until(context, condition)

    /**
     * Unlike assertExists, this only reports whether a node with the tag is present, so it can be
     * polled inside waitFor without throwing.
     */
    private fun shown(tag: String) = rule.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty()

    /**
     * Joins through the model's own calls rather than the screen, then blocks until the ROOM
     * phase.
     */
    private fun enter(model: MeetingViewModel, number: String) {
        model.openJoin()
        model.edit(number)
        model.lookupAndJoin()
        waitFor { model.snapshot.phase == MeetingPhase.ROOM }
    }

    /**
     * The two trailing callbacks are left empty, so nothing outside the screen reacts to them.
     */
    private fun screen(model: MeetingViewModel) = rule.setContent { MeetingScreen(model, {}, {}) }

    @Test
    fun joinsByNumberAndLeavesThroughTheSheet() {
        val meeting = meetingOf("项目周会", "alice")
        val bob = model("100002")
        screen(bob)
        rule.onNodeWithTag("meeting_home_join").performClick()
        // The number may be typed in groups; the spaces are dropped before the model sees it.
        rule.onNodeWithTag("meeting_number").performTextInput(meeting.number.chunked(3).joinToString(" "))
        // For a number such as 123456789, the field receives "123 456 789" and the model holds the
        // digits only.
        assertEquals(meeting.number, bob.snapshot.input)
        rule.onNodeWithTag("meeting_continue").performClick()
        waitFor { bob.snapshot.phase == MeetingPhase.ROOM }
        rule.onNodeWithTag("meeting_room_viewport").assertExists()
        rule.onNodeWithText("项目周会").assertExists()

        // A member's leave sheet offers only leaving; cancel closes it.
        rule.onNodeWithTag("meeting_leave").performClick()
        rule.onNodeWithText("离开会议？").assertExists()
        rule.onNodeWithTag("meeting_end").assertDoesNotExist()
        rule.onNodeWithTag("meeting_leave_cancel").performClick()
        rule.onNodeWithTag("meeting_leave_confirm").assertDoesNotExist()
        assertEquals(MeetingPhase.ROOM, bob.snapshot.phase)

        rule.onNodeWithTag("meeting_leave").performClick()
        rule.onNodeWithTag("meeting_leave_confirm").performClick()
        waitFor { bob.snapshot.phase == MeetingPhase.HOME && shown("meeting_home") }
        // Leaving reports its local media cleanup as CONFIRMED.
        assertEquals("CONFIRMED", bob.localMediaCleanup)
        // A member leaving does not end the server meeting.
        assertTrue(synchronized(server.lock) { !meeting.ended })
    }

    @Test
    fun hostEndsTheMeetingForEveryoneAfterConfirming() {
        val meeting = meetingOf("季度复盘", "alice")
        val alice = model("100001")
        screen(alice)
        enter(alice, meeting.number)
        // The leave sheet is opened only after the lifecycle shows alice as HOST of an ACTIVE
        // meeting; bob's sheet had no end option.
        waitFor { alice.lifecycleState?.role == "HOST" && alice.lifecycleState?.phase == "ACTIVE" }

        rule.onNodeWithTag("meeting_leave").performClick()
        rule.onNodeWithTag("meeting_leave_confirm").assertExists()
        // The host's first step only asks again; nothing has ended yet.
        rule.onNodeWithTag("meeting_end").performClick()
        rule.onNodeWithText("结束所有人的会议？").assertExists()
        rule.onNodeWithTag("meeting_leave_confirm").assertDoesNotExist()
        assertTrue(synchronized(server.lock) { !meeting.ended })

        rule.onNodeWithTag("meeting_end_confirm").performClick()
        // Ending takes the host home and marks the server meeting ended.
        waitFor { alice.snapshot.phase == MeetingPhase.HOME && shown("meeting_home") && synchronized(server.lock) { meeting.ended } }
    }

    @Test
    fun membersSheetRefreshesTheRosterAndRemovesAMember() {
        val meeting = meetingOf("成员核对", "alice")
        val alice = model("100001")
        screen(alice)
        enter(alice, meeting.number)
        rule.onNodeWithTag("meeting_members_open").performClick()
        waitFor { alice.lifecycleState?.role == "HOST" && !alice.lifecycleBusy }
        // Before bob joins, the roster has no remove button for him.
        rule.onNodeWithTag("meeting_remove_bob").assertDoesNotExist()

        // Bob's app has no deployment: a simulated meeting, the same server meeting.
        enter(model("100002", supplied = false), meeting.number)
        // The roster is refreshed explicitly, and the test then waits for bob's remove button to
        // appear.
        rule.onNodeWithTag("meeting_members_refresh").performClick()
        waitFor { shown("meeting_remove_bob") }

        rule.onNodeWithTag("meeting_remove_bob").performClick()
        // The removal is seen first in the host's lifecycle roster, then the button disappears,
        // then the server's removed set is checked.
        waitFor { alice.lifecycleState?.members?.single { it.principalId == "bob" }?.state == "REMOVED" }
        waitFor { !shown("meeting_remove_bob") }
        assertTrue(synchronized(server.lock) { "bob" in meeting.removed })
    }

    @Test
    fun homeShowsTheLastExitAndRejoinsThatMeeting() {
        val meeting = meetingOf("例会", "alice")
        val bob = model("100002", supplied = false)
        screen(bob)
        rule.onNodeWithTag("meeting_home_rejoin").assertDoesNotExist()
        enter(bob, meeting.number)
        // Removed by the host: the meeting ends for bob with a reason, and home offers it again.
        synchronized(server.lock) { meeting.remove("bob") }
        // The refresh is what lets bob's model learn of the removal.
        bob.refreshMeetingLifecycle()
        waitFor { bob.snapshot.phase == MeetingPhase.HOME && shown("meeting_home_rejoin") }
        // The home message shows exactly the exit reason kept in the snapshot.
        rule.onNodeWithTag("meeting_home_message").assertTextEquals(checkNotNull(bob.snapshot.exitReason))
        rule.onNodeWithTag("meeting_home_rejoin").performClick()
        // Rejoining reuses the last number, which is restored into the input, and the lookup
        // refuses the removed member with NO_ACCESS.
        waitFor { bob.snapshot.phase == MeetingPhase.NO_ACCESS }
        assertEquals(meeting.number, bob.snapshot.input)
        rule.onNodeWithTag("meeting_lookup_status").assertExists()
    }

    /**
     * The zoom surface reports its zoom as a percent state description, such as "100%".
     */
    private fun zoomState(value: String) = rule.onNodeWithTag("meeting_remote_zoom_surface")
        .assert(SemanticsMatcher.expectValue(SemanticsProperties.StateDescription, value))

    /**
     * A description such as "175%" parses to 175.
     */
    private fun zoomPercent(): Int = rule.onNodeWithTag("meeting_remote_zoom_surface").fetchSemanticsNode()
        .config[SemanticsProperties.StateDescription].removeSuffix("%").toInt()

    /** The native share view in the fullscreen dialog's window. */
    private fun fullscreenVideo(): TXCloudVideoView {
        // Depth-first search for the first TXCloudVideoView; checkNotNull fails the test if the
        // latest dialog holds none.
        fun find(view: View): TXCloudVideoView? = view as? TXCloudVideoView
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        return checkNotNull(find(ShadowDialog.getLatestDialog().window!!.decorView))
    }

    @Test
    fun shareViewerZoomsPansFitsAndResets() {
        val meeting = meetingOf("共享评审", "alice")
        val alice = model("100001")
        screen(alice)
        enter(alice, meeting.number)
        // Bob shares his screen from a cloud of his own in the same room.
        val bobMedia = synchronized(server.lock) {
            meeting.members += "bob"
            // Bob is added to the server meeting with a new revision and given a media user id,
            // which his cloud then enters the room as.
            meeting.revision++
            meeting.mediaUsers.getOrPut("bob") { "bobmedia" }
        }
        // This cloud is recorded in clouds so teardown exits its room.
        val bob = TRTCCloud.createInstance(context).also { clouds += it }
        bob.enterRoom(TRTCCloudDef.TRTCParams().also {
            it.sdkAppId = 1400000001
            it.roomId = meeting.roomId
            it.userId = bobMedia
            it.userSig = "sig"
            it.privateMapKey = "key"
        }, TRTCCloudDef.TRTC_APP_SCENE_VIDEOCALL)
        // A lifecycle refresh makes alice's roster include bob before his share starts.
        alice.refreshMeetingLifecycle()
        waitFor { alice.lifecycleState?.members?.any { it.principalId == "bob" } == true }
        // Bob publishes his screen on the sub stream at 1280x720, which makes the share wider than
        // the portrait viewport.
        bob.startScreenCapture(
            TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_SUB,
            TRTCCloudDef.TRTCVideoEncParam().apply { videoResolution = TRTCCloudDef.TRTC_VIDEO_RESOLUTION_1280_720 },
            TRTCCloudDef.TRTCScreenShareParams(),
        )
        waitFor { shown("meeting_remote_watch_0") }
        rule.onNodeWithTag("meeting_remote_watch_0").performScrollTo().performClick()
        // Watching the share starts playback, reported through remoteShares.status.
        waitFor { alice.remoteShares.status == "PLAYING" }

        rule.onNodeWithTag("meeting_remote_stage").performClick()
        waitFor { shown("meeting_remote_fullscreen") }
        zoomState("100%")
        val video = fullscreenVideo()
        val base = video.scaleX
        // The shared frame is wider than the viewport, so filling it starts above the whole picture.
        assertTrue(base > 1f)

        // Pinching out zooms in; pinching in stops at the base scale.
        val surface = rule.onNodeWithTag("meeting_remote_zoom_surface")
        // Each finger moves outward from 20 to 140 px off the centre, a sevenfold spread, which
        // the test expects to take the zoom above 150%.
        surface.performTouchInput { pinch(center - Offset(20f, 0f), center - Offset(140f, 0f), center + Offset(20f, 0f), center + Offset(140f, 0f)) }
        rule.waitForIdle()
        assertTrue(zoomPercent() > 150)
        // A pinch from 300 px apart down to 10 px would shrink far below the base, but the zoom
        // stays at 100%.
        surface.performTouchInput { pinch(center - Offset(150f, 0f), center - Offset(5f, 0f), center + Offset(150f, 0f), center + Offset(5f, 0f)) }
        rule.waitForIdle()
        zoomState("100%")

        // A drag pans the picture; reset brings back the base scale, centred.
        surface.performTouchInput { swipe(center, center + Offset(80f, 0f)) }
        rule.waitForIdle()
        // The drag shows up as a non-zero horizontal translation on the native view.
        assertNotEquals(0f, video.translationX)
        rule.onNodeWithTag("meeting_remote_reset").performClick()
        rule.waitForIdle()
        assertEquals(0f, video.translationX)
        // Reset restores both the translation and the fill base scale measured earlier.
        assertEquals(base, video.scaleX)

        // The fit toggle shows the whole picture; closing returns the view to the preview unzoomed.
        rule.onNodeWithTag("meeting_remote_fit").performClick()
        rule.waitForIdle()
        // In fit mode the toggle offers filling the screen again, and the scale returns to 1.
        rule.onNodeWithText("铺满屏幕").assertExists()
        zoomState("100%")
        assertEquals(1f, video.scaleX)
        rule.onNodeWithTag("meeting_remote_fullscreen_close").performClick()
        waitFor { !shown("meeting_remote_fullscreen") }
        // Closing fullscreen leaves the native view at scale 1.
        assertEquals(1f, video.scaleX)
        rule.onNodeWithTag("meeting_remote_panel").assertExists()
    }

    @Test
    fun baseScaleFillsTheViewportOnlyOnceBothSizesAreKnown() {
        val frame = IntSize(1280, 720)
        val portrait = IntSize(1080, 1920)
        // A zero viewport or frame size gives 1 however the fill flag is set.
        assertEquals(1f, RemoteShareZoom.baseScale(IntSize.Zero, frame, true))
        assertEquals(1f, RemoteShareZoom.baseScale(portrait, IntSize.Zero, true))
        // The whole picture is the unit; filling scales by the ratio of the two fits.
        assertEquals(1f, RemoteShareZoom.baseScale(portrait, frame, false))
        // Fill for a 1080x1920 viewport and a 1280x720 frame gives (1920/720)/(1080/1280) =
        // 2.667/0.84375, about 3.16.
        assertEquals((1920f / 720f) / (1080f / 1280f), RemoteShareZoom.baseScale(portrait, frame, true), 0.0001f)
        // When the viewport matches the frame, both fits are equal and fill gives 1.
        assertEquals(1f, RemoteShareZoom.baseScale(IntSize(1280, 720), frame, true), 0.0001f)
    }
}
