package local.meeting.nativecheck

import android.app.Application
import android.app.Service
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import local.meeting.stubserver.StubMeeting
import local.meeting.stubserver.StubServer
import local.meeting.stubserver.createMeeting
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Meeting jobs through MeetingViewModel as ClientEntryWiring builds it, against the server and TRTC stand-ins. */
@RunWith(AndroidJUnit4::class)
class MeetingTest {
    private val server = StubServer.shared()
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val models = mutableListOf<MeetingViewModel>()

    // Every room is left, so the next test can take the shared TRTC cloud again.
    @After
    fun leaveRooms() {
        models.forEach { it.leave() }
        waitFor { models.none { it.snapshot.phase == MeetingPhase.EXITING } }
    }

    private fun session(account: String, origin: String = server.origin) =
        (LocalRequestSession.signInAccount(origin, account) as SignInResult.Business).session

    private fun shipped() = checkNotNull(MeetingDeploymentBootstrap.resolve(context).profile)

    /** The model the app builds: the shipped deployment (real media, planning), or none (simulated). */
    private fun model(
        account: String,
        supplied: Boolean = true,
        deployment: MeetingClientDeployment? = shipped(),
        origin: String = server.origin,
    ) = ClientEntryWiring.createMeeting(context, deployment.takeIf { supplied }, supplied).also {
        it.attachAuthenticated(session(account, origin))
        models += it
    }

    private fun meetingOf(host: String): StubMeeting = synchronized(server.lock) { server.createMeeting("项目周会", host) }

    /** Idles the paused main looper until [condition], doing the host's part for each foreground service started. */
    private fun waitFor(condition: () -> Boolean) {
        repeat(800) {
            shadowOf(Looper.getMainLooper()).idle()
            while (true) {
                val intent = shadowOf(context).nextStartedService ?: break
                @Suppress("UNCHECKED_CAST")
                val service = Class.forName(intent.component!!.className) as Class<Service>
                Robolectric.buildService(service, intent).create().startCommand(0, 1)
            }
            if (condition()) return
            Thread.sleep(10)
        }
        fail("condition not reached")
    }

    private fun enter(model: MeetingViewModel, locator: String) {
        model.openJoin()
        model.edit(locator)
        model.lookupAndJoin()
        waitFor { model.snapshot.phase == MeetingPhase.ROOM }
    }

    private fun lookup(model: MeetingViewModel, input: String): MeetingPhase {
        model.openJoin()
        model.edit(input)
        model.lookup()
        waitFor { model.snapshot.phase !in setOf(MeetingPhase.INPUT, MeetingPhase.VERIFYING) }
        return model.snapshot.phase
    }

    @Test
    fun lookupReachesEachOutcome() {
        val meeting = meetingOf("alice")
        val ended = meetingOf("alice").also { synchronized(server.lock) { it.end() } }
        val bob = model("100002")
        assertEquals(MeetingPhase.EMPTY, lookup(bob, " "))
        assertEquals(MeetingPhase.NO_ACCESS, lookup(bob, "999999999"))
        assertEquals(MeetingPhase.ENDED, lookup(bob, ended.number))
        // A number typed with spaces names the same meeting; the grant waits on the prejoin page.
        assertEquals(MeetingPhase.PREJOIN, lookup(bob, meeting.number.chunked(3).joinToString(" ")))
        assertEquals(meeting.meetingId, bob.snapshot.meetingId)
        assertEquals("项目周会", bob.snapshot.title)
        assertFalse(bob.snapshot.simulated)

        val profile = shipped()
        val noMedia = model("100003", deployment = profile.copy(capabilities = profile.capabilities.copy(meetingMedia = false)))
        assertEquals(MeetingPhase.NOT_CONFIGURED, lookup(noMedia, meeting.number))

        // Simulated, against a server that has gone away.
        val gone = StubServer().start()
        val simulated = model("100002", supplied = false, origin = gone.origin)
        gone.stop()
        assertEquals(MeetingPhase.NETWORK_ERROR, lookup(simulated, meeting.number))
    }

    @Test
    fun entersRoomUsesMicrophoneAndLeaves() {
        val meeting = meetingOf("alice")
        val alice = model("100001")
        enter(alice, meeting.number)
        assertEquals(meeting.meetingId, alice.snapshot.meetingId)
        assertTrue(alice.snapshot.mayUseMicrophone)

        alice.microphone { answer -> answer(false) }
        assertEquals(MicrophoneState.DENIED, alice.snapshot.microphone)
        alice.microphone { answer -> answer(true) }
        waitFor { MeetingMicrophoneService.hasActiveRequest }
        assertEquals(MicrophoneState.REQUESTED_UNVERIFIED, alice.snapshot.microphone)
        // A held microphone request may go on in the background.
        alice.pauseMicrophone()
        alice.foreground(false)
        assertEquals(MicrophoneState.REQUESTED_UNVERIFIED, alice.snapshot.microphone)
        alice.foreground(true)
        alice.microphone { fail("a second press stops the microphone") }
        assertEquals(MicrophoneState.OFF, alice.snapshot.microphone)
        assertFalse(MeetingMicrophoneService.hasActiveRequest)

        alice.leave()
        waitFor { alice.snapshot.phase == MeetingPhase.HOME }
        assertEquals("CONFIRMED", alice.localMediaCleanup)
        assertNull(alice.snapshot.exitReason)
    }

    @Test
    fun hostSeesMembersRemovesOneAndEndsTheMeeting() {
        val meeting = meetingOf("alice")
        val alice = model("100001")
        enter(alice, meeting.number)
        // Bob's app has no deployment: a simulated meeting, the same server meeting.
        val bob = model("100002", supplied = false)
        enter(bob, meeting.number)
        assertTrue(bob.snapshot.simulated)

        alice.refreshMeetingLifecycle()
        waitFor { alice.lifecycleState?.members?.any { it.principalId == "bob" && it.state == "ACTIVE" } == true }
        assertEquals("HOST", alice.lifecycleState?.role)

        alice.removeMeetingMember("bob")
        waitFor { alice.lifecycleMessage == "成员已移除。" }
        waitFor { alice.lifecycleState?.members?.single { it.principalId == "bob" }?.state == "REMOVED" }
        bob.refreshMeetingLifecycle()
        waitFor { bob.snapshot.phase == MeetingPhase.HOME }
        assertEquals("会议授权已失效或已被移出，请重新核验入会资格。", bob.snapshot.exitReason)
        // Rejoining the last meeting is refused to a removed member.
        bob.retryLastMeeting()
        waitFor { bob.snapshot.phase == MeetingPhase.NO_ACCESS }

        alice.endMeeting()
        waitFor { alice.snapshot.phase == MeetingPhase.HOME && alice.lifecycleMessage == "会议已结束。" }
        assertEquals("ENDED", alice.lifecycleState?.phase)
        assertTrue(synchronized(server.lock) { meeting.ended })
    }

    @Test
    fun leaseIsRenewedWhileInTheRoom() {
        val meeting = meetingOf("alice")
        val alice = model("100001")
        enter(alice, meeting.number)
        fun version() = synchronized(server.lock) { meeting.leases.values.single().leaseVersion }
        assertEquals(1L, version())
        // Each renewal sends the version the previous one gave, so the second proves the first was adopted.
        for (next in 2L..3L) {
            // The renewal timer runs on the looper's clock, the lease on the wall clock: real time must pass
            // so that the renewed lease, read through the whole-second Date header, still ends later.
            Thread.sleep(2_000)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
            waitFor { version() == next }
        }
        waitFor { alice.snapshot.feedback == null }
        assertEquals(MeetingPhase.ROOM, alice.snapshot.phase)
    }

    @Test
    fun grantsAndLeasesHoldOnlyForTheirSessionAndVersion() {
        val meeting = meetingOf("alice")
        val alice = session("100001")
        val bob = session("100002")
        val profile = shipped()
        fun provider(sdkAppId: Int = profile.sdkAppId) = RealHttpMeetingProvider(
            enabled = true, execute = { it() }, renewable = true,
            expectedSdkAppId = sdkAppId, expectedOrigin = profile.endpoint.origin,
        )
        var result: MeetingLookup? = null
        provider().lookup(alice, meeting.number) { result = it }
        val grant = (result as MeetingLookup.Allowed).grant
        val now = System.currentTimeMillis()
        assertTrue(grant.validFor(alice, now, false))
        assertFalse(grant.validFor(bob, now, false))
        assertFalse(grant.validFor(alice, now, true))
        assertFalse(grant.validFor(alice, grant.expiresAtMillis, false))
        grant.takeSignature()
        assertFalse(grant.validFor(alice, now, false))
        // A grant for another media app is not handed out.
        provider(sdkAppId = 7).lookup(alice, meeting.number) { result = it }
        assertEquals(MeetingPhase.NO_ACCESS, (result as MeetingLookup.Rejected).reason)

        val lease = checkNotNull(grant.lease)
        val client = RealMeetingClient(alice, renewable = true)
        // A renewal comes well after its lookup in the app; the answer's whole-second Date header makes
        // one sooner than about a second unable to show a later lease.
        Thread.sleep(1_500)
        val renewed = checkNotNull((client.renew(lease) as RealMeetingResult.Allowed).authorization.lease)
        assertEquals(lease.leaseVersion + 1, renewed.leaseVersion)
        assertEquals(lease.leaseId, renewed.leaseId)
        assertTrue(renewed.leaseExpiresAtMillis > lease.leaseExpiresAtMillis)
        // A lease continues only from its latest version, for its own member, while the meeting lives.
        assertSame(RealMeetingResult.Denied, client.renew(lease))
        assertSame(RealMeetingResult.Denied, RealMeetingClient(bob, renewable = true).renew(renewed))
        synchronized(server.lock) { meeting.end() }
        assertSame(RealMeetingResult.Denied, client.renew(renewed))
    }

    @Test
    fun mediaFailuresActOnTheirScope() {
        val meeting = meetingOf("alice")
        var sdkEvents: MeetingMedia.Events? = null
        // The simulated wiring, with the media's events kept so the test can raise SDK errors.
        val bob = MeetingViewModel(
            provider = HttpMeetingProvider(),
            mediaFactory = {
                val media = SimulatedMeetingMedia()
                object : MeetingMedia by media {
                    override fun enter(grant: MeetingGrant, events: MeetingMedia.Events) {
                        sdkEvents = events
                        media.enter(grant, events)
                    }
                }
            },
        ).also { it.attachAuthenticated(session("100002")); models += it }
        enter(bob, meeting.number)
        fun raise(code: Int, message: String? = null) { checkNotNull(sdkEvents).error(code, message) }
        raise(-1)
        assertEquals(MeetingPhase.ROOM, bob.snapshot.phase)
        assertEquals("会议功能暂时异常（-1），可重试该操作；若持续异常请重新加入。", bob.snapshot.feedback)
        raise(-1321)
        assertEquals("扬声器暂不可用，请检查音量和音频设备。", bob.snapshot.feedback)
        raise(-1319, "busy")
        assertEquals("麦克风被其他应用占用，请稍后重新开启。", bob.snapshot.feedback)
        assertEquals(MicrophoneState.OFF, bob.snapshot.microphone)
        assertEquals(MeetingPhase.ROOM, bob.snapshot.phase)
        // The first failure is the one kept.
        assertEquals(-1, bob.snapshot.firstMediaFailure?.code)
        raise(-3301)
        waitFor { bob.snapshot.phase == MeetingPhase.HOME }
        assertEquals(-3301, bob.snapshot.exitCode)
        assertEquals("会议连接失败（-3301），请检查网络或入会资格后重试。", bob.snapshot.exitReason)
    }
}
