/*
 * Drives PrivateChatViewModel and LocalPrivateChatClient against a new StubServer for each test,
 * with the chat guard journal in a temporary folder. The monotonic clock given to each model can
 * be moved forward by offset, or made to throw through failWhen. Throwing at a chosen moment, such
 * as after the message is stored or after the journal record is written, loses a send's answer.
 * The tests then check how the models settle that unknown outcome through receipts without sending
 * again. Models are kept in a list so that @After closes them before the server stops.
 */
package local.meeting.nativecheck

import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.util.concurrent.atomic.AtomicLong
import local.meeting.stubserver.StubServer
import local.meeting.stubserver.ok
import local.meeting.stubserver.privateMessages
import local.meeting.stubserver.reply
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class PrivateChatTest {
    @get:Rule val folder = TemporaryFolder()
    /**
     * JUnit creates a new instance for each test, so each test gets its own started server and
     * empty message store.
     */
    private val server = StubServer().start()
    private val models = mutableListOf<PrivateChatViewModel>()
    /** Test time added to the monotonic clock; a set [failWhen] makes a clock read fail. */
    private val offset = AtomicLong()
    /**
     * Volatile, so a value set on the test thread is seen by whichever thread reads the clock.
     */
    @Volatile private var failWhen: (() -> Boolean)? = null
    private val clock = ChatMonotonicClock {
        // check throws IllegalStateException while failWhen returns true, making that clock read
        // fail inside the model.
        check(failWhen?.invoke() != true)
        System.nanoTime() / 1_000_000L + offset.get()
    }

    /**
     * Models are closed before the server stops, so no model still has a request open against it.
     */
    @After fun stop() {
        models.forEach { it.close() }
        server.stop()
    }

    private fun session(account: String) = signedIn(server, account)

    /** A model attached as [account] with its journal checked, and the chat with [peer] loaded. */
    private fun chat(account: String, peer: String, dir: File = folder.root): PrivateChatViewModel {
        val model = PrivateChatViewModel(ChatGuardJournal(dir), clock).also { models += it }
        val login = session(account)
        // The login must pass canAttach before attachAuthenticated is called.
        assertTrue(model.canAttach(login))
        model.attachAuthenticated(login)
        // Attaching checks the journal asynchronously, and busy stays true until that check ends.
        waitFor { !model.snapshot.busy }
        model.open(peer)
        waitFor { !model.snapshot.loading }
        return model
    }

    private fun send(model: PrivateChatViewModel, text: String) {
        model.edit(text)
        model.send()
        // Waits until the send has left PREPARING and is no longer busy, so the phase read
        // afterwards is the send's result.
        waitFor { !model.snapshot.busy && model.snapshot.phase != PrivateChatPhase.PREPARING }
    }

    @Test
    fun sentMessageReachesBothSides() {
        val alice = chat("100001", "bob")
        assertEquals(emptyList<ChatMessage>(), alice.snapshot.messages)
        send(alice, "你好，明天的会改到十点")
        assertEquals(PrivateChatPhase.SENT, alice.snapshot.phase)
        assertEquals("", alice.snapshot.draft)
        waitFor { alice.snapshot.messages.size == 1 }
        // bob gets his own journal folder, so his journal records stay apart from alice's.
        val bob = chat("100002", "alice", folder.newFolder())
        val message = bob.snapshot.messages.single()
        assertEquals("alice" to "你好，明天的会改到十点", message.senderId to message.exactText)
        // Both sides hold an equal message, with the same id, sequence and text.
        assertEquals(message, alice.snapshot.messages.single())
    }

    @Test
    fun invalidDraftSendsNothing() {
        val alice = chat("100001", "bob")
        send(alice, " \n ")
        assertTrue(alice.snapshot.invalidInput)
        // A blank draft sets invalidInput and leaves the phase at READY.
        assertEquals(PrivateChatPhase.READY, alice.snapshot.phase)
        send(alice, "长".repeat(342)) // 1026 UTF-8 bytes
        assertTrue(alice.snapshot.invalidInput)
        // Neither refused draft reached the server.
        assertEquals(emptyList<Any>(), server.privateMessages("alice", "bob"))
    }

    @Test
    fun pagesStayWithinTheByteCeilingAndNextAppends() {
        val client = LocalPrivateChatClient(session("100001"))
        // Each text is 367 or 368 UTF-8 bytes: "第N条" takes 7 or 8, and thirty copies of a
        // four-character, 12-byte run add 360. Twelve such texts do not all fit on one page, so
        // the first page must hold between one and nine.
        val texts = (1..12).map { "第${it}条" + "消息内容".repeat(30) }
        texts.forEach { text ->
            val ready = client.prepare("bob", exactChatTextHash(text)) as ChatPrepareResult.Ready
            val proof = (client.send(ChatOperation(ready.ticket, text)) as ChatSendResult.Proof).proof
            assertEquals(ChatProofOutcome.SENT, proof.outcome)
        }
        val bob = chat("100002", "alice")
        val first = bob.snapshot.messages.size
        assertTrue(first in 1..9)
        // The cursor for the next page is the sequence of the last message loaded.
        assertEquals(bob.snapshot.messages.last().sequence, bob.snapshot.nextCursor)
        while (bob.snapshot.nextCursor != null) {
            val before = bob.snapshot.messages.size
            bob.next()
            // Each next must grow the list, so pages are appended, not swapped in.
            waitFor { !bob.snapshot.loading && bob.snapshot.messages.size > before }
        }
        // All pages together give back every text in send order.
        assertEquals(texts, bob.snapshot.messages.map { it.exactText })
    }

    @Test
    fun lostAnswerIsVerifiedByReceiptWithoutResend() {
        val alice = chat("100001", "bob")
        // The clock fails once the message is stored, so the send's answer is lost.
        failWhen = { server.privateMessages("alice", "bob").isNotEmpty() }
        send(alice, "收到请回复")
        // The model keeps the operation id while the outcome is unknown.
        assertEquals(PrivateChatPhase.UNKNOWN, alice.snapshot.phase)
        assertNotNull(alice.snapshot.originalId)
        // Sending again while UNKNOWN posts no second copy; the count at the end proves it.
        alice.send()
        alice.edit("另一条")
        // The draft cannot be edited while the outcome is unknown.
        assertEquals("收到请回复", alice.snapshot.draft)
        failWhen = null
        // query asks the server for the operation's receipt. A SENT receipt clears originalId.
        alice.query()
        waitFor { alice.snapshot.phase == PrivateChatPhase.SENT }
        assertNull(alice.snapshot.originalId)
        waitFor { alice.snapshot.messages.size == 1 }
        assertEquals(1, server.privateMessages("alice", "bob").size)
    }

    @Test
    fun journaledOriginalSurvivesRestartAndIsOnlyChecked() {
        val journal = File(folder.root, "private-chat")
        val first = chat("100001", "bob")
        // The clock fails once the record is written, before the message is posted.
        failWhen = { journal.listFiles().orEmpty().any { it.name.endsWith(".record") } }
        send(first, "会议纪要已发")
        assertEquals(PrivateChatPhase.UNKNOWN, first.snapshot.phase)
        // Keeps the operation id to compare against what the next model recovers.
        val operation = first.snapshot.originalId
        // Closing the model here acts as the process ending with the record still on disk.
        first.close()
        failWhen = null
        // A new process: the record is recovered and records wait until it is checked.
        val second = chat("100001", "bob")
        assertTrue(second.snapshot.recoveredOriginal)
        assertEquals(operation, second.snapshot.originalId)
        // Records stay unloaded until the recovered operation has been checked.
        assertFalse(second.snapshot.recordsLoaded)
        second.query()
        waitFor { !second.snapshot.busy && second.snapshot.recordsLoaded }
        // Never posted: the receipt settles it as not sent, and nothing is sent again.
        assertEquals(PrivateChatPhase.READY, second.snapshot.phase)
        assertFalse(second.snapshot.recoveredOriginal)
        assertEquals(emptyList<Any>(), server.privateMessages("alice", "bob"))
        // Settling the operation leaves the journal folder empty.
        assertEquals(emptyList<String>(), journal.list().orEmpty().toList())
    }

    @Test
    fun untrustedJournalLocksSending() {
        val alice = chat("100001", "bob")
        // Suspending the session lets the test replace the journal files before attaching again.
        alice.suspendAuthenticatedSession()
        File(folder.root, "private-chat").listFiles()!!.forEach { it.delete() }
        val login = session("100001")
        // The record's file name is the first 32 characters of the hash of the origin and
        // principal id joined by a newline, so the model reads this file for this login.
        val hashName = exactChatTextHash("${login.transport.origin}\n${login.principalId}").take(32)
        // Writes a record with only a version and a text field, which the journal rejects as
        // unreadable.
        File(folder.root, "private-chat/$hashName.record").writeText("v=1\ntext=%E4%BD%A0\n")
        alice.attachAuthenticated(login)
        waitFor { !alice.snapshot.busy }
        assertTrue(alice.snapshot.storageFailed)
        assertEquals(ChatHistoryFailure.UNREADABLE, alice.snapshot.historyFailure)
        assertNull(alice.snapshot.originalId)
        // A journal whose folder cannot exist leaves the history unverified.
        val blocked = folder.newFile("blocked")
        // blocked is a plain file, so no journal folder can be made beneath it.
        val other = chat("100001", "bob", blocked)
        assertEquals(ChatHistoryFailure.NOT_VERIFIED, other.snapshot.historyFailure)
        // With storage failed, the send is refused: the phase stays READY and nothing is posted.
        alice.open("bob")
        send(alice, "你好")
        assertEquals(PrivateChatPhase.READY, alice.snapshot.phase)
        assertEquals(emptyList<Any>(), server.privateMessages("alice", "bob"))
    }

    @Test
    fun expiredContentIsClearedOnResume() {
        val alice = chat("100001", "bob")
        send(alice, "七天后清理")
        waitFor { alice.snapshot.messages.size == 1 }
        // Right after sending, the message is within its lifetime and stays.
        alice.refreshExpiry()
        assertEquals(1, alice.snapshot.messages.size)
        // Moving the clock forward by the full lifetime puts every loaded message past its expiry.
        offset.set(CHAT_LIFETIME_MS)
        alice.refreshExpiry()
        assertEquals(emptyList<ChatMessage>(), alice.snapshot.messages)
        assertEquals(PrivateChatPhase.EXPIRED_LOCAL, alice.snapshot.phase)
    }

    @Test
    fun clientRejectsAnswersOutsideTheProtocol() {
        val client = LocalPrivateChatClient(session("100001"))
        val hash = exactChatTextHash("你好")
        val ready = client.prepare("bob", hash) as ChatPrepareResult.Ready
        val ticket = ready.ticket
        // These fields repeat the ticket back as the server would echo them.
        val echo = arrayOf<Pair<String, Any?>>(
            "principalId" to "alice", "peerId" to "bob", "operationId" to ticket.operationId, "textHash" to hash,
            "sentAtMs" to ticket.sentAtMs, "expiresAtMs" to ticket.expiresAtMs,
        )
        // Builds UUID-shaped message ids that differ only in the last digit n.
        val id = { n: Int -> "00000000-0000-4000-8000-00000000000$n" }
        // SENT must come before expiry, and an unsent outcome carries no message.
        server.routePrefix("GET", "/v1/private-messages/operations/") {
            // serverTimeMs equals expiresAtMs, so this SENT answer is not before expiry and is
            // rejected as Unavailable.
            ok("outcome" to "SENT", *echo, "serverTimeMs" to ticket.expiresAtMs, "messageId" to id(1), "sequence" to 1)
        }
        assertSame(ChatSendResult.Unavailable, client.receipt(ticket))
        server.routePrefix("GET", "/v1/private-messages/operations/") {
            // A NOT_SENT answer that still carries a message id and sequence is rejected.
            ok("outcome" to "NOT_SENT", *echo, "serverTimeMs" to ticket.sentAtMs, "messageId" to "x", "sequence" to "")
        }
        assertSame(ChatSendResult.Unavailable, client.receipt(ticket))
        // Only the exact three-field 403 is a denial.
        server.route("GET", "/v1/private-messages") { reply(403, "outcome" to "DENIED") }
        assertSame(ChatLoadResult.Denied, client.load("bob"))
        server.route("GET", "/v1/private-messages") { reply(403, "outcome" to "DENIED", "reason" to "x") }
        assertSame(ChatLoadResult.Unavailable, client.load("bob"))
        // One message out of sequence order rejects the whole page.
        server.route("GET", "/v1/private-messages") {
            // The page claims two messages, numbered by index suffix, with sequences 2 then 1.
            // Everything else is valid, so only the order causes the rejection.
            ok(
                "outcome" to "MESSAGE_LIST", "principalId" to "alice", "peerId" to "bob", "count" to 2,
                "nextCursor" to "", "serverTimeMs" to ticket.sentAtMs,
                *listOf(2L, 1L).flatMapIndexed { i, seq ->
                    listOf(
                        "messageId$i" to id(i), "sequence$i" to seq, "senderId$i" to "bob", "text$i" to "嗨",
                        "sentAtMs$i" to ticket.sentAtMs, "expiresAtMs$i" to ticket.expiresAtMs,
                    )
                }.toTypedArray(),
            )
        }
        assertSame(ChatLoadResult.Unavailable, client.load("bob"))
    }
}
