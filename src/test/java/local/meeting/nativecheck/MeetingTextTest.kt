/*
 * Tests meeting text chat against the shared stub server, each test first creating its own meeting
 * under the server's lock. The first two tests drive MeetingTextViewModel instances that share one
 * lifecycle snapshot. The third drives LocalMeetingTextClient directly to check how receipts and
 * sends settle an operation. Work finishes off the main thread, so every check polls through
 * waitFor.
 */
package local.meeting.nativecheck

import androidx.test.ext.junit.runners.AndroidJUnit4
import local.meeting.stubserver.StubServer
import local.meeting.stubserver.createMeeting
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MeetingTextTest {
    /**
     * Every test creates its own meeting with a distinct name and creator, so meetings left on
     * this server by earlier tests do not affect the checks.
     */
    private val server = StubServer.shared()

    private fun session(account: String) = signedIn(server, account)

    private fun member(id: String) = MeetingLifecycleMember(id, "MEMBER", "ACTIVE", true, true)

    /**
     * Builds an ACTIVE lifecycle whose member list is exactly ids, each an active MEMBER. Both
     * participants of a test get the same snapshot object.
     */
    private fun state(meetingId: String, vararg ids: String) =
        MeetingLifecycleState(meetingId, "站会", "ACTIVE", "MEMBER", false, 1, 0, ids.map(::member), "NONE", null, null)

    /**
     * Binds the context before attaching the session. The bound lambdas always answer true and the
     * fixed lifecycle. Joining completes asynchronously, hence the wait on joined.
     */
    private fun participant(account: String, lifecycle: MeetingLifecycleState) = MeetingTextViewModel().apply {
        bindContext({ true }, { lifecycle })
        attachAuthenticated(session(account))
        waitFor { joined }
    }

    @Test
    fun twoParticipantsSeeEachOthersMessages() {
        // Adds bob to the stored member set directly, so the server takes his join as a member.
        val meeting = synchronized(server.lock) { server.createMeeting("站会", "alice").also { it.members += "bob" } }
        val lifecycle = state(meeting.meetingId, "alice", "bob")
        val alice = participant("100001", lifecycle)
        val bob = participant("100002", lifecycle)
        assertTrue(alice.send("大家好"))
        waitFor { !alice.sending }
        // An empty status means the send finished without an error text.
        assertEquals("", alice.status)
        // bob's model is prompted to fetch again, and alice's message then arrives asynchronously.
        bob.refreshContext()
        waitFor { bob.messages.any { it.senderId == "alice" && it.text == "大家好" } }
        assertTrue(bob.send("收到"))
        waitFor { !bob.sending }
        alice.refreshContext()
        // Both texts come back in send order, even though they came from different participants.
        waitFor { alice.messages.map { it.text } == listOf("大家好", "收到") }
        // Leaving drops the visit and what it showed.
        alice.leave()
        assertFalse(alice.joined)
        assertTrue(alice.messages.isEmpty())
    }

    @Test
    fun emptyOrOverlongTextsAreRefusedAndABurstIsRateLimited() {
        val meeting = synchronized(server.lock) { server.createMeeting("限流", "carol") }
        val carol = participant("100003", state(meeting.meetingId, "carol"))
        // A blank text and a 200-character text (600 UTF-8 bytes) are both refused at once: send
        // returns false.
        assertFalse(carol.send("   "))
        assertFalse(carol.send("长".repeat(200)))
        // Five quick sends each succeed with an empty status. The sixth is still accepted by send
        // and only then reports the rate-limit status, so the limit shows in status, not in send's
        // return value.
        repeat(5) {
            assertTrue(carol.send("第${it}条"))
            waitFor { !carol.sending }
            assertEquals("", carol.status)
        }
        assertTrue(carol.send("第六条"))
        waitFor { !carol.sending }
        assertEquals("发送过于频繁，请稍后再试", carol.status)
    }

    @Test
    fun aReceiptResolvesAnUnconfirmedSendWithoutSendingAgain() {
        val meeting = synchronized(server.lock) { server.createMeeting("回执", "erin") }
        val erin = session("100005")
        val client = LocalMeetingTextClient(erin)
        // join returns null on failure, so the assertion makes a failed join end the test.
        val visit = client.join(meeting.meetingId, "visit-receipt", 1)!!
        // The operation carries the hash of the text, not the text. send is later given the text
        // separately and must match this hash.
        val operation = MeetingTextOperation("erin", meeting.meetingId, visit.visitId, 1, "op-text-1", LocalMeetingTextClient.hash("你好"))
        // Never sent: the receipt says so, and the operation can no longer commit.
        assertEquals(MeetingTextProof("NOT_SENT"), client.receipt(operation))
        // Once the receipt reports NOT_SENT, sending the same operation answers NOT_SENT instead
        // of posting it.
        assertEquals(MeetingTextProof("NOT_SENT"), client.send(operation, "你好", visit.maxTextBytes))
        val sent = operation.copy(operationId = "op-text-2")
        val proof = client.send(sent, "你好", visit.maxTextBytes)!!
        assertEquals("SENT", proof.status)
        // A receipt for a sent operation returns a proof equal to the one the send produced.
        assertEquals(proof, client.receipt(sent))
        // A text that does not match the operation's hash is not sent at all.
        assertNull(client.send(sent.copy(operationId = "op-text-3"), "别的", visit.maxTextBytes))
    }
}
