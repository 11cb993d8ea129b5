/*
 * Tests meeting planning: immediate and scheduled creation through the form, the paged plan list,
 * and the management panel's admission and control actions. It also covers time parsing and form
 * validation, stale revisions, an unresolved creation, and the older small-meeting creation.
 * Several tests build MeetingViewModel from the shipped deployment, render only the planning
 * composable in the activity with setContent, and click by test tag. Others drive MeetingPlanning
 * directly over HttpMeetingPlanningTransport, with callbacks posted to the main looper and an
 * injectable clock. All StubServer data access goes through stub(), which holds server.lock.
 * LostAnswer lets a creation reach the server but replaces its answer with Unavailable, leaving
 * the outcome unknown.
 */
package local.meeting.nativecheck

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import local.meeting.stubserver.StubServer
import local.meeting.stubserver.createMeeting
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import java.util.TimeZone

@RunWith(AndroidJUnit4::class)
class MeetingPlanningTest {
    private val server = StubServer.shared()

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun session(account: String) = signedIn(server, account)

    // The meeting model as the app builds it from the shipped deployment (planning and creation on).
    private fun meeting(account: String): MeetingViewModel {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val resolution = MeetingDeploymentBootstrap.resolve(context)
        // The resolved profile and its supplied flag are passed to the wiring as the app passes
        // them. This class relies on the shipped deployment turning planning on.
        return ClientEntryWiring.createMeeting(context, resolution.profile, resolution.supplied).apply {
            attachAuthenticated(session(account))
        }
    }

    // The planning screens as MeetingScreen picks them: the panel over the list over the form.
    private fun show(model: MeetingViewModel) {
        // setContent has to run on the UI thread, so the composition is set from runOnUiThread.
        rule.runOnUiThread {
            rule.activity.setContent {
                val state = model.planningSnapshot
                when {
                    // Management takes precedence over the list, and the list over the form. The
                    // first two are wrapped in a vertical scroll, so performScrollTo can reach
                    // their lower buttons.
                    state.management != null -> Column(Modifier.verticalScroll(rememberScrollState())) { MeetingManagementContent(model) }
                    state.listVisible -> Column(Modifier.verticalScroll(rememberScrollState())) { MeetingPlansContent(model) }
                    else -> MeetingPlanForm(model)
                }
            }
        }
        // waitForIdle lets the first composition finish before the test looks for nodes.
        rule.waitForIdle()
    }

    private fun click(tag: String) {
        val node = rule.onNodeWithTag(tag)
        // Footer buttons sit outside the scrolling part.
        try { node.performScrollTo() } catch (_: AssertionError) {}
        node.performClick()
        rule.waitForIdle()
    }

    /**
     * Runs the block while holding server.lock and returns its result.
     */
    private fun <T> stub(block: () -> T): T = synchronized(server.lock) { block() }

    /**
     * Posts each block to a Handler on the main looper, so MeetingPlanning's callbacks run on the
     * main thread in posting order.
     */
    private fun mainDispatch(): (() -> Unit) -> Unit = { block -> Handler(Looper.getMainLooper()).post { block() } }

    /**
     * Builds a MeetingPlanning with the given transport and clock and attaches the session.
     * Overriding now lets a test put the client's clock behind the server's.
     */
    private fun planning(s: LocalRequestSession, transport: MeetingPlanningTransport = HttpMeetingPlanningTransport(), now: () -> Long = { System.currentTimeMillis() }) =
        MeetingPlanning(transport, mainDispatch(), now).apply { attach(s) }

    // A creation whose answer is lost on the way back: the server has done it, the app hears nothing.
    private class LostAnswer(private val real: MeetingPlanningTransport) : MeetingPlanningTransport by real {
        /**
         * Forwards the creation to the real transport but reports Unavailable to the caller
         * whatever comes back. The server therefore holds the meeting while the client does not
         * know the outcome.
         */
        override fun create(session: LocalRequestSession, operation: MeetingPlanOperation, complete: (MeetingPlanResult) -> Unit) =
            real.create(session, operation) { complete(MeetingPlanResult.Unavailable) }
    }

    @Test
    fun theFormCreatesAMeetingNowAndJoinsIt() {
        val model = meeting("100001")
        model.openCreate()
        show(model)
        rule.onNodeWithTag("meeting_plan_title").performTextInput("周会")
        rule.onNodeWithTag("meeting_plan_peer0").performTextInput("bob")
        click("meeting_plan_submit")
        // An immediate meeting joins at once: the admission check passes and its panel loads.
        waitFor { model.planningSnapshot.management != null && model.planningSnapshot.controlsVerified }
        val created = model.planningSnapshot.created!!
        assertEquals(listOf("bob"), created.operation.peers)
        val management = model.planningSnapshot.management!!
        assertEquals(created.meetingId, management.meetingId)
        assertEquals("ACTIVE", management.status)
        // The creator alice is the host and the single peer bob is a member.
        assertEquals(listOf("alice" to "HOST", "bob" to "MEMBER"), management.members.map { it.principalId to it.role })
        // Checks the server's stored copy as well as the client's view.
        val stored = stub { server.meetings.getValue(created.meetingId) }
        assertEquals("周会", stored.title)
        assertEquals("alice", stored.hostId)
        // Going back from the prejoin page leaves nothing of this meeting behind for the tests after this one.
        model.back()
        waitFor { model.snapshot.phase == MeetingPhase.HOME }
    }

    @Test
    fun theFormSchedulesAMeetingThatTheListPagesToAndTheHostCancels() {
        // The first page of the list holds 10 rows, so these ten meetings plus the scheduled one
        // need at least one more page.
        val extra = stub { (1..10).map { server.createMeeting("例会$it", "alice").meetingId } }
        val model = meeting("100001")
        model.openCreate()
        show(model)
        rule.onNodeWithTag("meeting_plan_title").performTextInput("季度评审")
        // Turns on scheduling and the waiting room before submitting.
        click("meeting_plan_schedule")
        click("meeting_plan_waiting")
        click("meeting_plan_submit")
        waitFor { model.planningSnapshot.createPhase == "CREATED" }
        val id = model.planningSnapshot.created!!.meetingId
        rule.onNodeWithTag("meeting_plan_created_id").assertTextEquals(id)
        // A scheduled meeting is saved, not joined.
        assertNull(model.planningSnapshot.admission)
        // The stored meeting starts in the future and keeps its waiting-room flag.
        stub { server.meetings.getValue(id) }.let { assertTrue(it.startTime > System.currentTimeMillis() && it.waitingRoom) }

        model.openPlans()
        show(model)
        waitFor { !model.planningSnapshot.busy }
        assertEquals(10, model.planningSnapshot.rows.size)
        // Pages until the cursor is empty. Each wait requires the row count to grow, so a page
        // that adds nothing stalls the wait instead of ending the loop.
        while (model.planningSnapshot.cursor.isNotEmpty()) {
            val before = model.planningSnapshot.rows.size
            click("meeting_plans_more")
            waitFor { !model.planningSnapshot.busy && model.planningSnapshot.rows.size > before }
        }
        val rows = model.planningSnapshot.rows
        // No meeting appears on two pages.
        assertEquals(rows.size, rows.map { it.meetingId }.distinct().size)
        assertTrue(rows.map { it.meetingId }.containsAll(extra))
        val row = rows.single { it.meetingId == id }
        assertEquals("SCHEDULED" to true, row.status to row.waitingRoom)

        click("meeting_plan_inspect_$id")
        waitFor { model.planningSnapshot.management?.meetingId == id && model.planningSnapshot.controlsVerified }
        // The first click brings up a second node with the same tag, and the last such node
        // confirms the cancellation.
        click("meeting_plan_cancel")
        rule.onAllNodesWithTag("meeting_plan_cancel").onLast().performClick()
        waitFor { model.planningSnapshot.management?.status == "CANCELLED" }
        assertTrue(stub { server.meetings.getValue(id).cancelled })
    }

    @Test
    fun thePanelAdmitsControlsAndPromotesAWaitingMember() {
        val model = meeting("100001")
        model.openCreate()
        val planning = model.planning!!
        // Submits the title, one invited peer carol, start and end 0 as in the other immediate
        // creations, and the waiting room turned on.
        planning.submit("站会", listOf("carol"), 0L, 0L, true)
        waitFor { planning.snapshot.createPhase == "CREATED" }
        val id = planning.snapshot.created!!.meetingId

        // bob is not invited: the waiting room holds him until the host admits him.
        val bob = planning(session("100002"))
        var bobStatus: String? = null
        // admission reports bob's status through the callback. He is not invited, so the status is
        // WAITING.
        bob.admission(id) { bobStatus = it?.status }
        waitFor { bobStatus == "WAITING" }

        planning.refreshManagement(id)
        show(model)
        // Waits until bob is listed in the panel and the controls are verified before clicking his
        // admit button.
        waitFor { planning.snapshot.management?.members?.any { it.principalId == "bob" } == true && planning.snapshot.controlsVerified }
        click("meeting_admit_bob")
        waitFor { planning.snapshot.management?.members?.single { it.principalId == "bob" }?.admission == "ADMITTED" && planning.snapshot.controlsVerified }
        bob.admission(id) { bobStatus = it?.status }
        waitFor { bobStatus == "ADMITTED" }

        // Each action is followed by a wait on the state it changes: bob's microphone denied, bob
        // as cohost, the meeting locked, and alice's hand raised.
        click("meeting_mic_policy_bob")
        waitFor { planning.snapshot.controls?.members?.single { it.principalId == "bob" }?.microphoneAllowed == false }
        click("meeting_cohost_bob")
        waitFor { planning.snapshot.management?.members?.single { it.principalId == "bob" }?.role == "COHOST" && planning.snapshot.controlsVerified }
        click("meeting_lock")
        waitFor { planning.snapshot.controls?.locked == true }
        click("meeting_raise_hand")
        waitFor { planning.snapshot.controls?.members?.single { it.principalId == "alice" }?.handRaised == true }
        // None of the mutations above was left unconfirmed.
        assertFalse(planning.snapshot.mutationUnconfirmed)

        // A locked meeting takes no one new.
        var carolStatus: String? = null
        planning(session("100003")).admission(id) { carolStatus = it?.status }
        waitFor { carolStatus != null }
        // carol was invited, so she is still ADMITTED to the locked meeting.
        assertEquals("ADMITTED", carolStatus)
        // erinStatus starts as a non-null marker, because the callback may deliver null. The wait
        // ends on any answer, and the assertion then requires NO_ACCESS.
        var erinStatus: String? = "pending"
        planning(session("100005")).admission(id) { erinStatus = it?.status }
        waitFor { erinStatus != "pending" }
        assertEquals("NO_ACCESS", erinStatus)
        // The server's copy agrees with every control used above.
        stub { server.meetings.getValue(id) }.let {
            assertEquals(setOf("bob"), it.cohosts)
            assertTrue(it.locked && "bob" in it.microphoneDenied && "alice" in it.handsRaised)
        }
    }

    @Test
    fun planTimesAndFormValidation() {
        // The default zone is set for the parse and restored in finally, because the expected
        // epoch milliseconds hold only in that zone.
        val zone = TimeZone.getDefault()
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"))
            assertEquals(1_767_225_600_000L, parsePlanTime("2026-01-01 08:00"))
            // Refused inputs: an out-of-range month, a nonexistent day, a one-digit month, and a
            // trailing space. Parsing is strict about both range and format.
            assertNull(parsePlanTime("2026-13-01 08:00"))
            assertNull(parsePlanTime("2026-02-30 08:00"))
            assertNull(parsePlanTime("2026-1-01 08:00"))
            assertNull(parsePlanTime("2026-01-01 08:00 "))
        } finally {
            TimeZone.setDefault(zone)
        }
        val hour = 3_600_000L
        val later = System.currentTimeMillis() + hour
        // Valid inputs are an immediate meeting with one peer, and a scheduled meeting from an
        // hour ahead for one hour. Refused inputs are a blank title, the creator as his own peer,
        // a duplicate peer, no start, an end equal to the start, and a start an hour in the past.
        assertNull(meetingPlanValidation("alice", "周会", listOf("bob"), false, 0L, 0L))
        assertNull(meetingPlanValidation("alice", "周会", emptyList(), true, later, later + hour))
        assertNotNull(meetingPlanValidation("alice", " ", emptyList(), false, 0L, 0L))
        assertNotNull(meetingPlanValidation("alice", "周会", listOf("alice"), false, 0L, 0L))
        assertNotNull(meetingPlanValidation("alice", "周会", listOf("bob", "bob"), false, 0L, 0L))
        assertNotNull(meetingPlanValidation("alice", "周会", emptyList(), true, null, later))
        assertNotNull(meetingPlanValidation("alice", "周会", emptyList(), true, later, later))
        assertNotNull(meetingPlanValidation("alice", "周会", emptyList(), true, later - 2 * hour, later))
        // An operation with three peers is invalid, and so is one with a start but an end of 0.
        assertFalse(MeetingPlanOperation("alice", "op", "周会", listOf("bob", "carol", "erin"), 0L, 0L, false).valid())
        assertFalse(MeetingPlanOperation("alice", "op", "周会", emptyList(), later, 0L, false).valid())

        // A start in the past is refused before sending; a clock behind the server's is refused by it.
        val s = session("100001")
        val local = planning(s).apply { openForm() }
        local.submit("周会", emptyList(), later - 2 * hour, later, false)
        // No wait is needed, because the refusal is already in the snapshot when submit returns.
        assertEquals("INPUT", local.snapshot.createPhase)
        assertTrue(local.snapshot.message.isNotEmpty())
        // With a clock reading 0, the past start looks like the future to the client and is sent.
        // The server refuses it, and the phase returns to INPUT with the server's message.
        val behind = planning(s, now = { 0L }).apply { openForm() }
        behind.submit("周会", emptyList(), later - 2 * hour, later, false)
        waitFor { !behind.snapshot.busy }
        assertEquals("INPUT", behind.snapshot.createPhase)
        assertEquals("服务器未接受本次参数。请检查时间与本机时钟后重新保存。", behind.snapshot.message)
    }

    @Test
    fun aManageOnAStaleRevisionStaysUnconfirmedUntilRefreshed() {
        val s = session("100001")
        val host = planning(s).apply { openForm() }
        host.submit("复盘会", emptyList(), 0L, 0L, true)
        waitFor { host.snapshot.createPhase == "CREATED" }
        val id = host.snapshot.created!!.meetingId
        val bob = planning(session("100002"))
        var status: String? = null
        bob.admission(id) { status = it?.status }
        waitFor { status == "WAITING" }
        host.refreshManagement(id)
        waitFor { host.snapshot.controlsVerified }
        // The meeting changes after the host's read: the host's revision is stale.
        stub { server.meetings.getValue(id).revision += 1 }
        host.manage("ADMIT", "bob")
        // The ADMIT on the stale revision ends unconfirmed.
        waitFor { host.snapshot.mutationUnconfirmed }
        // While the earlier ADMIT is unconfirmed, a second ADMIT does not start, so busy stays
        // false.
        host.manage("ADMIT", "bob")
        assertFalse(host.snapshot.busy)
        // bob is still WAITING on the server.
        assertEquals("WAITING", stub { server.meetings.getValue(id).admission["bob"] })
        host.refreshManagement(id)
        // Refreshing the panel clears the unconfirmed flag and verifies the controls again.
        waitFor { !host.snapshot.mutationUnconfirmed && host.snapshot.controlsVerified }
        val before = host.snapshot.management!!.revision
        host.manage("ADMIT", "bob")
        // With a current revision the admit goes through, and the panel's revision rises.
        waitFor { host.snapshot.management!!.revision > before && !host.snapshot.busy }
        // After this admit, the server holds no admission entry for bob.
        assertNull(stub { server.meetings.getValue(id).admission["bob"] })
        // A member cannot manage; the request is not even sent.
        bob.refreshManagement(id)
        waitFor { !bob.snapshot.busy && bob.snapshot.controlsVerified }
        bob.manage("CANCEL")
        // busy stays false right after the call, because no request was started.
        assertFalse(bob.snapshot.busy)
    }

    @Test
    fun oneCreationIsOutstandingUntilItsReceiptSettlesIt() {
        val alice = session("100001")
        val transport = LostAnswer(HttpMeetingPlanningTransport())
        val planning = planning(alice, transport).apply { openForm() }
        planning.submit("周会", listOf("bob"), 0L, 0L, false)
        // Because the answer was replaced, the creation ends UNKNOWN rather than CREATED.
        waitFor { !planning.snapshot.busy }
        assertEquals("UNKNOWN", planning.snapshot.createPhase)
        // Counts alice's meetings with this title after the lost creation, for comparison once the
        // receipt settles it.
        val count = stub { server.meetings.values.count { it.title == "周会" && it.hostId == "alice" } }
        // Nothing new can be submitted while the first creation is unresolved.
        planning.submit("另一个会", emptyList(), 0L, 0L, false)
        assertFalse(planning.snapshot.busy)
        // Another principal on the same model sees a foreign creation and may not resolve it.
        planning.attach(session("100002"))
        assertEquals("FOREIGN", planning.snapshot.createPhase)
        // reconcile does nothing for a foreign creation.
        planning.reconcile()
        assertFalse(planning.snapshot.busy)
        // Reattaching alice brings the creation back to UNKNOWN, which reconcile can then settle.
        planning.attach(alice)
        assertEquals("UNKNOWN", planning.snapshot.createPhase)
        planning.reconcile()
        waitFor { planning.snapshot.createPhase == "CREATED" }
        val id = planning.snapshot.created!!.meetingId
        // The receipt names the meeting the lost answer made; no second one was created.
        assertEquals(count, stub { server.meetings.values.count { it.title == "周会" && it.hostId == "alice" } })
        assertEquals("alice", stub { server.meetings.getValue(id).hostId })
    }

    @Test
    fun theOlderCreationMakesASmallMeetingWithContactsOnly() {
        // This model is built directly with only a creation transport, without ClientEntryWiring.
        val model = MeetingViewModel(creationTransport = HttpMeetingCreationTransport())
        model.attachAuthenticated(session("100001"))
        model.openCreate()
        assertTrue(model.creationSnapshot.canSubmit)
        // dave is not one of alice's contacts.
        model.submitCreate("小会", listOf("dave"))
        // A creation naming a non-contact ends NOT_CREATED, and openCreate is called again before
        // the next submit.
        waitFor { model.creationSnapshot.phase == MeetingCreationPhase.NOT_CREATED }
        model.openCreate()
        model.submitCreate("小会", listOf("bob", "carol"))
        waitFor { model.creationSnapshot.phase == MeetingCreationPhase.CREATED }
        val locator = model.creationSnapshot.locator!!
        // alice plus two peers gives a participant count of 3.
        assertEquals(3, model.creationSnapshot.participantCount)
        assertEquals(setOf("alice", "bob", "carol"), stub { server.meetings.getValue(locator).members.toSet() })
        // invitationMeeting returns the created meeting's locator and title, the same pair that an
        // invitation inbox's select takes.
        assertEquals(locator to "小会", model.invitationMeeting())
    }
}
