/*
 * Tests screen sharing, watching a remote share, microphone loss and the foreground-service
 * handshake through MeetingViewModel under Robolectric. room() creates a meeting in StubServer,
 * builds the model with or without the shipped deployment, signs in, looks the meeting up and
 * joins it. With real media, room() also plays the host's part by starting the playback service
 * the app requested. Second participants are separate TRTCCloud instances entered into the same
 * roomId, whose listeners and capture calls show what the room receives. Tests leave in finally
 * and wait for confirmed cleanup. The last three tests check MeetingPlaybackService,
 * TrtcMeetingMedia and ScreenShareSession directly.
 */
package local.meeting.nativecheck

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.tencent.rtmp.ui.TXCloudVideoView
import com.tencent.trtc.TRTCCloud
import com.tencent.trtc.TRTCCloudDef
import com.tencent.trtc.TRTCCloudListener
import local.meeting.stubserver.StubMeeting
import local.meeting.stubserver.StubServer
import local.meeting.stubserver.createMeeting
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Screen share, watching a second participant's share and the foreground services, through the VM. */
@RunWith(RobolectricTestRunner::class)
class MeetingMediaTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val server = StubServer.shared()

    /**
     * Polls for at most 10 seconds. Each round runs the main looper's pending work and then sleeps
     * 10 ms. On timeout, check throws an IllegalStateException naming what was awaited.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** The host's part of starting the foreground service that the app asked for last. */
    private fun hostStartsService(service: Class<out android.app.Service>) =
        Robolectric.buildService(service, shadowOf(app).nextStartedService.also {
            // nextStartedService takes the oldest recorded start request, and the assertion fails
            // if it names another class. That intent is then used to create the service and give
            // it one start command, with flags 0 and start id 1.
            assertEquals(service.name, it.component?.className)
        }).create().startCommand(0, 1)

    /**
     * A new meeting hosted by [account]'s principal, entered through the VM that ClientEntryWiring
     * builds: with the shipped deployment (real media), or with none (simulated media).
     */
    private fun room(account: String = "100001", simulated: Boolean = false): Pair<MeetingViewModel, StubMeeting> {
        // The host is the principal behind the account, looked up in the server's account table.
        // getValue throws for an unknown account.
        val meeting = synchronized(server.lock) { server.createMeeting("共享测试", server.accounts.getValue(account).principalId) }
        // When simulated is true the deployment is dropped, so the profile is null and the second
        // argument to createMeeting is false.
        val deployment = MeetingDeploymentBootstrap.resolve(app).takeUnless { simulated }
        val model = ClientEntryWiring.createMeeting(app, deployment?.profile, deployment != null)
        // Without a deployment, sign-in goes to the server's own origin. Otherwise it goes to the
        // deployment profile's endpoint.
        val signIn = if (deployment == null) LocalRequestSession.signInAccount(server.origin, account)
        else LocalRequestSession.signInAccount(deployment.profile!!.endpoint, account)
        // Only a Business result carries a session. Any other sign-in result fails here with a
        // ClassCastException.
        model.attachAuthenticated((signIn as SignInResult.Business).session)
        model.edit(meeting.number)
        model.lookupAndJoin()
        // Lookup can stop at the prejoin page or go straight on to entering, so join() is called
        // only in the first case.
        waitFor("prejoin") { model.snapshot.phase in setOf(MeetingPhase.PREJOIN, MeetingPhase.ENTERING) }
        if (model.snapshot.phase == MeetingPhase.PREJOIN) model.join()
        // With real media, the test waits for the app's request for the playback service and
        // starts that service before waiting for ROOM.
        if (!simulated) {
            waitFor("playback service request") { shadowOf(app).peekNextStartedService() != null }
            hostStartsService(MeetingPlaybackService::class.java)
        }
        waitFor("room") { model.snapshot.phase == MeetingPhase.ROOM }
        return model to meeting
    }

    private fun leave(model: MeetingViewModel) {
        model.leave()
        waitFor("exit") { model.localMediaCleanup == "CONFIRMED" }
    }

    /** A second participant's own TRTC cloud, entered into the meeting's room as [userId]. */
    private fun participant(meeting: StubMeeting, userId: String, listener: TRTCCloudListener? = null) =
        TRTCCloud.createInstance(app).apply {
            // The listener is added only when one is given.
            listener?.let(::addListener)
            // Enters the peer into the meeting's roomId under the given userId, in the video-call
            // scene.
            enterRoom(TRTCCloudDef.TRTCParams().also {
                it.sdkAppId = 1400000001
                it.roomId = meeting.roomId
                it.userId = userId
                it.userSig = "sig"
                it.privateMapKey = "key"
            }, TRTCCloudDef.TRTC_APP_SCENE_VIDEOCALL)
        }

    @Test
    fun sharesTheScreenToTheRoomAndStops() {
        val (model, meeting) = room()
        // Records each change in availability of the peer's sub-stream, the stream that TRTC uses
        // for screen sharing.
        val seen = mutableListOf<Boolean>()
        val peer = participant(meeting, "peer01", object : TRTCCloudListener() {
            override fun onUserSubStreamAvailable(userId: String, available: Boolean) {
                seen += available
            }
        })
        try {
            model.startSharing()
            // startSharing returns at once in CONSENT_PENDING, and ACTIVE follows asynchronously.
            assertEquals(ShareState.CONSENT_PENDING, model.snapshot.share)
            waitFor("share active") { model.snapshot.share == ShareState.ACTIVE }
            model.stopSharing()
            assertEquals(ShareState.STOPPING, model.snapshot.share)
            waitFor("share off") { model.snapshot.share == ShareState.OFF }
            // The peer saw the share appear once and then go away once, in that order.
            assertEquals(listOf(true, false), seen)
            // A share that starts and stops normally leaves no feedback message.
            assertNull(model.snapshot.feedback)
        } finally {
            // The peer exits before the model leaves, and both run in finally, so a failed
            // assertion still frees the room.
            peer.exitRoom()
            leave(model)
        }
    }

    @Test
    fun watchesASecondParticipantsShare() {
        val (model, meeting) = room()
        // Adds bob as a member directly in the server and raises the revision, so that the next
        // lifecycle read sees the change. getOrPut reuses bob's media user id if one is already
        // stored, and otherwise stores bobmedia.
        val bobMedia = synchronized(server.lock) {
            meeting.members += "bob"
            meeting.revision++
            meeting.mediaUsers.getOrPut("bob") { "bobmedia" }
        }
        val bob = participant(meeting, bobMedia)
        try {
            // The model learns of the new member only when it rereads the lifecycle.
            model.refreshMeetingLifecycle()
            waitFor("bob in the roster") { model.lifecycleState?.members?.any { it.principalId == "bob" } == true }
            bob.startScreenCapture(
                TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_SUB,
                TRTCCloudDef.TRTCVideoEncParam().apply { videoResolution = TRTCCloudDef.TRTC_VIDEO_RESOLUTION_1280_720 },
                TRTCCloudDef.TRTCScreenShareParams(),
            )
            // Bob's share appears as an offer keyed by his media user id.
            waitFor("bob's offer") { bobMedia in model.remoteShares.offers }
            // Binds a view for the remote share before choosing the offer to watch.
            model.bindRemoteShareView(TXCloudVideoView(app))
            model.watchRemoteShare(bobMedia)
            // Status is RECEIVING right after the call and changes to PLAYING later.
            assertEquals("RECEIVING", model.remoteShares.status)
            waitFor("playing") { model.remoteShares.status == "PLAYING" }
            // The reported size matches the 1280x720 resolution that bob encoded with.
            assertEquals(1280 to 720, model.remoteShares.width to model.remoteShares.height)
            bob.stopScreenCapture()
            // Stopping capture withdraws the offer, which also clears the selection and returns
            // the status to IDLE.
            waitFor("offer withdrawn") { model.remoteShares.offers.isEmpty() }
            assertNull(model.remoteShares.selected)
            assertEquals("IDLE", model.remoteShares.status)
        } finally {
            bob.exitRoom()
            leave(model)
        }
    }

    @Test
    fun microphoneStoppedBySystemTurnsOffWithNotice() {
        val (model, _) = room()
        try {
            // The permission callback is answered yes at once, which leaves the microphone
            // REQUESTED_UNVERIFIED until the service runs.
            model.microphone { answer -> answer(true) }
            assertEquals(MicrophoneState.REQUESTED_UNVERIFIED, model.snapshot.microphone)
            val service = hostStartsService(MeetingMicrophoneService::class.java)
            assertTrue(MeetingMicrophoneService.hasActiveRequest)
            // Destroying the service after the host started it stops the microphone without the
            // model asking. Once the looper runs, the model turns the microphone off with a notice
            // and a recorded media failure, and it stays in the room.
            service.destroy()
            shadowOf(Looper.getMainLooper()).idle()
            assertFalse(MeetingMicrophoneService.hasActiveRequest)
            assertEquals(MicrophoneState.OFF, model.snapshot.microphone)
            assertEquals("麦克风已停止，请重新开启。", model.snapshot.feedback)
            assertEquals(-80001, model.snapshot.firstMediaFailure?.code)
            assertEquals(MeetingPhase.ROOM, model.snapshot.phase)
        } finally {
            leave(model)
        }
    }

    @Test
    fun simulatedMeetingShareEndsAtOnceAndTheRoomStays() {
        // With simulated media, sharing falls back to OFF by itself with a retry notice, and the
        // phase remains ROOM.
        val (model, _) = room("100003", simulated = true)
        try {
            assertTrue(model.snapshot.simulated)
            model.startSharing()
            waitFor("share off") { model.snapshot.share == ShareState.OFF }
            assertEquals("未开始共享，请重新点击共享并完成系统授权。", model.snapshot.feedback)
            assertEquals(MeetingPhase.ROOM, model.snapshot.phase)
        } finally {
            leave(model)
        }
    }

    @Test
    fun foregroundServiceAnswersOnlyItsCurrentRequest() {
        val answers = mutableListOf<String>()
        val stopped = MeetingPlaybackService.start(app, { answers += "granted 1" }, { answers += "rejected 1" })
        // The first request is stopped before the host has started the service.
        MeetingPlaybackService.stop(app, stopped)
        // This host start must answer nothing for the stopped first request.
        hostStartsService(MeetingPlaybackService::class.java)
        val current = MeetingPlaybackService.start(app, { answers += "granted 2" }, { answers += "rejected 2" })
        // A stop naming an older request leaves the current one alone.
        MeetingPlaybackService.stop(app, stopped)
        // The host start answers only the current request, so answers holds just its grant.
        hostStartsService(MeetingPlaybackService::class.java)
        assertEquals(listOf("granted 2"), answers)
        // Stops the current request, so that it does not stay active after the test.
        MeetingPlaybackService.stop(app, current)
    }

    @Test
    fun mediaLeftBeforeEnteringFreesTheSharedCloud() {
        // No room listener hears this exitRoom, so exit itself gives the lease back.
        TrtcMeetingMedia(app).exit()
        shadowOf(Looper.getMainLooper()).idle()
        // A second instance is created and exited after the first. The test has no assertion and
        // passes when neither exit throws.
        TrtcMeetingMedia(app).exit()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun shareSessionFollowsOnlyItsCurrentAttempt() {
        val session = ScreenShareSession()
        // begin returns a token for a new attempt, or null while an attempt is already running.
        val first = session.begin()!!
        assertNull(session.begin())
        // RESUMED is not accepted before the attempt has STARTED.
        assertFalse(session.accept(first, ShareEvent.RESUMED))
        // With the connection down when the share starts, STARTED leads to RECONNECTING instead of
        // ACTIVE.
        session.connection(false)
        assertTrue(session.accept(first, ShareEvent.STARTED))
        assertEquals(ShareState.RECONNECTING, session.state)
        assertTrue(session.accept(first, ShareEvent.PAUSED))
        // Once the connection is back, RESUMED brings the session to ACTIVE.
        session.connection(true)
        assertTrue(session.accept(first, ShareEvent.RESUMED))
        assertEquals(ShareState.ACTIVE, session.state)
        // stop succeeds once, and a second call returns false.
        assertTrue(session.stop())
        assertFalse(session.stop())
        // After stop, events from the stopped attempt are refused.
        assertFalse(session.accept(first, ShareEvent.STARTED))
        session.stopUnconfirmed()
        assertEquals(ShareState.STOP_UNKNOWN, session.state)
        // retire ends the old attempt, so its late STOPPED is ignored and a new begin is allowed.
        session.retire()
        assertFalse(session.accept(first, ShareEvent.STOPPED))
        val second = session.begin()!!
        // STOPPED from the new attempt is accepted and leaves the session OFF.
        assertTrue(session.accept(second, ShareEvent.STOPPED))
        assertEquals(ShareState.OFF, session.state)
    }
}
