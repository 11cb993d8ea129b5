/*
 * Exercises meeting invitations across several signed-in accounts on the shared StubServer. A
 * host's MeetingInvitationsViewModel selects a meeting and sends it to a contact. The recipient's
 * model lists the pending row and decides on it, and an accepted decision's locator is handed to a
 * MeetingViewModel that joins the room. Meetings are created directly in the server under its
 * lock, so no UI is involved. The last test drives LocalMeetingInvitationsClient by hand: decide
 * and receipt must answer with the same proof, and a mismatched echo or a wrong recipient must
 * give null.
 */
package local.meeting.nativecheck

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import local.meeting.stubserver.StubServer
import local.meeting.stubserver.createMeeting
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MeetingInvitationsTest {
    private val server = StubServer.shared()

    private fun session(account: String) = signedIn(server, account)

    /**
     * Builds a fresh inbox for the account and waits until its first load reports READY, so
     * callers can read its rows straight away.
     */
    private fun inbox(account: String) = MeetingInvitationsViewModel().apply {
        attachAuthenticated(session(account))
        waitFor { snapshot.status == "READY" }
    }

    /**
     * Selects the meeting by its id and title and sends it to one recipient. It then waits until
     * the attempt ends in SENT or DENIED and leaves the caller to assert which.
     */
    private fun invite(from: MeetingInvitationsViewModel, meetingId: String, title: String, to: String) {
        from.select(meetingId to title)
        from.send(to)
        waitFor { from.snapshot.attempt?.phase in setOf("SENT", "DENIED") }
    }

    @Test
    fun aSentInvitationIsAcceptedAndTheRecipientJoins() {
        // All changes to the server's data in these tests are made while holding server.lock.
        val meeting = synchronized(server.lock) { server.createMeeting("周会", "alice") }
        val alice = inbox("100001")
        invite(alice, meeting.meetingId, meeting.title, "bob")
        assertEquals("SENT", alice.snapshot.attempt?.phase)

        val bobSession = session("100002")
        // This inbox is built without inbox(), because the wait below is on the pending row itself
        // rather than on READY.
        val bob = MeetingInvitationsViewModel().apply { attachAuthenticated(bobSession) }
        waitFor { bob.snapshot.rows.any { it.meetingId == meeting.meetingId && it.state == "PENDING" } }
        val row = bob.snapshot.rows.first { it.meetingId == meeting.meetingId }
        var locator: String? = null
        // The continuation receives the accepted meeting's locator, which the next line requires
        // to equal the meeting id.
        bob.decideAndContinue(row.invitationId, "ACCEPT") { locator = it }
        waitFor { locator != null }
        assertEquals(meeting.meetingId, locator)
        assertEquals("ACCEPTED", bob.snapshot.attempt?.phase)

        // The continuation hands the locator to the meeting, which verifies it and enters the room
        // (simulated media here, so that no media lease outlives the test).
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // A null profile and false build the meeting model without a deployment, which gives the
        // simulated room that the comment above refers to.
        val bobMeeting = ClientEntryWiring.createMeeting(context, null, false)
        bobMeeting.attachAuthenticated(bobSession)
        bobMeeting.prepareInvitationAndJoin(locator!!)
        waitFor { bobMeeting.snapshot.phase == MeetingPhase.ROOM }
        bobMeeting.leave()
        // Waits for CONFIRMED local media cleanup, so the test does not end while the room's media
        // is still held.
        waitFor { bobMeeting.localMediaCleanup == "CONFIRMED" }
    }

    @Test
    fun declineAndTheRulesOfSending() {
        val meeting = synchronized(server.lock) { server.createMeeting("评审会", "alice") }
        val alice = inbox("100001")
        // dave is not one of alice's contacts, so the server denies the invitation.
        invite(alice, meeting.meetingId, meeting.title, "dave")
        assertEquals("DENIED", alice.snapshot.attempt?.phase)
        // Clears the finished DENIED attempt, so that a new send can start on the same inbox.
        alice.resetTerminal()
        invite(alice, meeting.meetingId, meeting.title, "carol")
        assertEquals("SENT", alice.snapshot.attempt?.phase)
        // Without a selected meeting nothing can be sent.
        alice.resetTerminal()
        alice.select(null)
        // With no meeting selected, canSend is false.
        assertEquals(false, alice.snapshot.canSend)

        val carol = inbox("100003")
        val row = carol.snapshot.rows.first { it.meetingId == meeting.meetingId }
        carol.decide(row.invitationId, "REJECT")
        waitFor { carol.snapshot.attempt?.phase == "REJECTED" }
        // A rejected invitation yields no accepted locator.
        assertNull(carol.acceptedLocator())
        // A second decision on the same invitation has no effect.
        carol.resetTerminal()
        // Waits until the inbox is READY again and can start another operation, so that the second
        // decide is actually issued.
        waitFor { carol.snapshot.status == "READY" && carol.snapshot.canStartOperation }
        carol.decide(row.invitationId, "ACCEPT")
        // The server keeps the first decision, so a later ACCEPT answers NO_EFFECT instead of
        // ACCEPTED.
        waitFor { carol.snapshot.attempt?.phase == "NO_EFFECT" }
    }

    @Test
    fun aReceiptAnswersTheSameDecisionAndTheClientChecksTheEcho() {
        val meeting = synchronized(server.lock) { server.createMeeting("站会", "alice") }
        invite(inbox("100001"), meeting.meetingId, meeting.title, "erin")
        val erin = session("100005")
        val row = LocalMeetingInvitationsClient(erin).list()!!.rows.first { it.meetingId == meeting.meetingId }
        // The operation carries the actor, its own id, the decision, and the invitation, meeting,
        // sender, recipient and title taken from the row. Here the recipient is the actor itself.
        val operation = MeetingInvitationOperation(
            "erin", "op-receipt-1", "ACCEPT", row.invitationId, row.meetingId, row.senderId, "erin", row.title,
        )
        val client = LocalMeetingInvitationsClient(erin)
        // Calling decide and then receipt for the same operation id returns the same proof of
        // ACCEPTED for this meeting.
        assertEquals(MeetingInvitationProof("ACCEPTED", meeting.meetingId), client.decide(operation))
        assertEquals(MeetingInvitationProof("ACCEPTED", meeting.meetingId), client.receipt(operation))
        // An answer that does not echo the operation's title is not taken as proof.
        assertNull(client.receipt(operation.copy(title = "另一个会议")))
        // ACCEPT must be addressed to the principal itself.
        assertNull(client.decide(operation.copy(operationId = "op-receipt-2", recipientId = "bob")))
    }
}
