package local.meeting.nativecheck

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import java.io.IOException
import java.util.concurrent.Executors

/**
 * Private chat in local mode. State lives on the main thread; network and journal work runs in
 * order on one daemon worker and comes back by posts that are dropped once their session, peer or
 * send is no longer current. A send journals its original before posting it, and an original
 * whose outcome is open is only ever checked by receipt, never sent again.
 */
internal class PrivateChatViewModel(
    private val store: ChatGuardJournal,
    private val clock: ChatMonotonicClock = ChatMonotonicClock { System.nanoTime() / 1_000_000L },
) : ViewModel() {
    private val main = Handler(Looper.getMainLooper())
    private val worker = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "local-private-chat").apply { isDaemon = true }
    }
    private var session: LocalRequestSession? = null
    private var client: LocalPrivateChatClient? = null
    /** The journaled original whose outcome is still open, if any. */
    private var original: ChatOperation? = null
    /** The latest server time observation; expiry is judged against it. */
    private var anchor: ChatTimeObservation? = null
    /** False until the journal of the attached account has been read; sending waits for it. */
    private var journalChecked = false
    private var epoch = 0L
    private var loadToken = 0L
    private var sendToken = 0L
    private var closed = false

    var snapshot by mutableStateOf(PrivateChatSnapshot())
        private set

    fun canAttach(login: LocalRequestSession): Boolean {
        onMain()
        return !closed && LocalPrivateChatClient(login, clock).isUsable
    }

    fun attachAuthenticated(login: LocalRequestSession) {
        onMain()
        check(canAttach(login))
        val context = LocalPrivateChatClient(login, clock)
        session = login
        client = context
        original = null
        anchor = null
        journalChecked = false
        val token = ++epoch
        snapshot = PrivateChatSnapshot(principalId = login.principalId, busy = true)
        worker.execute {
            // The record of this account, if any, is the original of an earlier send whose outcome
            // was never proven (a crash, a logout or a lost answer).
            val recovered = try {
                Result.success(store.read(context.serviceOrigin, context.principalId))
            } catch (e: IOException) {
                Result.failure(e)
            }
            val failure = if (recovered.isFailure) {
                if (store.ready()) ChatHistoryFailure.UNREADABLE else ChatHistoryFailure.NOT_VERIFIED
            } else null
            main.post {
                if (closed || token != epoch) return@post
                journalChecked = true
                val record = recovered.getOrNull()
                original = record
                snapshot = snapshot.copy(
                    busy = false,
                    storageFailed = failure != null,
                    historyFailure = failure,
                    originalId = record?.ticket?.operationId,
                    recoveredOriginal = record != null,
                    phase = if (record != null) PrivateChatPhase.UNKNOWN else snapshot.phase,
                ).withReload()
            }
        }
    }

    /** Opens the chat with [peerId] and loads its first page, unless a recovered original must be checked first. */
    fun open(peerId: String) {
        onMain()
        val context = client ?: return
        if (closed || !chatId(peerId) || peerId == context.principalId) return
        loadToken += 1
        snapshot = snapshot.copy(
            peerId = peerId, draft = "", invalidInput = false, messages = emptyList(), nextCursor = null,
            loading = false, loadFailed = false, recordsLoaded = false,
        ).withReload()
        if (snapshot.canReloadRecords) load(null)
    }

    fun back() {
        onMain()
        loadToken += 1
        // A send in preparation is abandoned with the screen; an original already posted stays.
        if (snapshot.phase == PrivateChatPhase.PREPARING || snapshot.phase == PrivateChatPhase.PREPARE_FAILED) {
            sendToken += 1
            snapshot = snapshot.copy(phase = PrivateChatPhase.READY, busy = false)
        }
        snapshot = snapshot.copy(
            peerId = null, draft = "", invalidInput = false, messages = emptyList(), nextCursor = null,
            loading = false, loadFailed = false, recordsLoaded = false,
        ).withReload()
    }

    fun edit(value: String) {
        onMain()
        if (closed || session == null || snapshot.peerId == null || locked()) return
        snapshot = snapshot.copy(draft = value, invalidInput = false)
    }

    fun send() {
        onMain()
        val context = client ?: return
        val peer = snapshot.peerId ?: return
        if (closed || !journalChecked || locked() || snapshot.busy) return
        val text = snapshot.draft
        // An empty or invalid draft shows the validation text and sends nothing.
        if (!validChatText(text)) {
            snapshot = snapshot.copy(invalidInput = true)
            return
        }
        val token = ++sendToken
        snapshot = snapshot.copy(invalidInput = false, phase = PrivateChatPhase.PREPARING)
        worker.execute {
            val result = try {
                context.prepare(peer, exactChatTextHash(text))
            } catch (e: Exception) {
                ChatPrepareResult.Unavailable
            }
            main.post {
                // A cancelled or superseded preparation drops its ticket: nothing was sent.
                if (closed || token != sendToken || client !== context) return@post
                if (result !is ChatPrepareResult.Ready || result.ticket.peerId != peer) {
                    snapshot = snapshot.copy(phase = PrivateChatPhase.PREPARE_FAILED)
                    return@post
                }
                anchor = result.time
                post(context, ChatOperation(result.ticket, text))
            }
        }
    }

    /** Journals the original, then posts it. Until a proof arrives the outcome is open (UNKNOWN). */
    private fun post(context: LocalPrivateChatClient, operation: ChatOperation) {
        original = operation
        snapshot = snapshot.copy(
            phase = PrivateChatPhase.UNKNOWN, originalId = operation.ticket.operationId,
            recoveredOriginal = false, busy = true,
        ).withReload()
        worker.execute {
            val stored = try {
                store.write(context.serviceOrigin, operation)
                true
            } catch (e: IOException) {
                false
            }
            // Without a protection record the message is not posted; a receipt can still confirm
            // that it was never sent.
            val result = if (stored) {
                try {
                    context.send(operation)
                } catch (e: Exception) {
                    ChatSendResult.Unavailable
                }
            } else null
            main.post {
                if (closed || client !== context || original !== operation) return@post
                if (!stored) {
                    snapshot = snapshot.copy(busy = false, storageFailed = true, historyFailure = null)
                    return@post
                }
                settle(context, operation, result)
            }
        }
    }

    /** Checks the open original by receipt ("核实原消息"); it is never sent again. */
    fun query() {
        onMain()
        val context = client ?: return
        val operation = original ?: return
        if (closed || snapshot.busy) return
        snapshot = snapshot.copy(busy = true)
        worker.execute {
            val result = try {
                context.receipt(operation)
            } catch (e: Exception) {
                ChatSendResult.Unavailable
            }
            main.post {
                if (closed || client !== context || original !== operation) return@post
                settle(context, operation, result)
            }
        }
    }

    private fun settle(context: LocalPrivateChatClient, operation: ChatOperation, result: ChatSendResult?) {
        val proof = (result as? ChatSendResult.Proof)?.proof?.takeIf { it.ticket == operation.ticket }
        if (proof == null) {
            // No proof: the outcome stays open and can be checked by receipt.
            snapshot = snapshot.copy(phase = PrivateChatPhase.UNKNOWN, busy = false)
            return
        }
        anchor = proof.anchor
        original = null
        worker.execute {
            try {
                store.clear(context.serviceOrigin, context.principalId)
            } catch (e: IOException) {
                // A record left behind is recovered at the next attach and settled again by receipt.
            }
        }
        snapshot = snapshot.copy(
            phase = when (proof.outcome) {
                ChatProofOutcome.SENT -> PrivateChatPhase.SENT
                ChatProofOutcome.EXPIRED -> PrivateChatPhase.EXPIRED_PROOF
                else -> PrivateChatPhase.READY
            },
            // A sent message leaves the draft; a message proven unsent keeps it for the user to send anew.
            draft = if (proof.outcome == ChatProofOutcome.SENT) "" else snapshot.draft,
            originalId = null,
            recoveredOriginal = false,
            busy = false,
        ).withReload()
        // At the end of the records the new page brings the sent message; unloaded records load now.
        if (snapshot.peerId == null || !snapshot.canReloadRecords) return
        if (!snapshot.recordsLoaded) {
            load(null)
        } else if (proof.outcome == ChatProofOutcome.SENT && snapshot.nextCursor == null) {
            load(snapshot.messages.lastOrNull()?.sequence, append = true)
        }
    }

    /** "取消准备": abandons a preparation; the ticket, if it comes, is dropped unused. */
    fun cancel() {
        onMain()
        if (snapshot.phase != PrivateChatPhase.PREPARING && snapshot.phase != PrivateChatPhase.PREPARE_FAILED) return
        sendToken += 1
        snapshot = snapshot.copy(phase = PrivateChatPhase.READY, busy = false)
    }

    fun reload() {
        onMain()
        if (!closed && snapshot.canReloadRecords) load(null)
    }

    fun next() {
        onMain()
        if (closed || !snapshot.canReloadRecords) return
        snapshot.nextCursor?.let { load(it, append = true) }
    }

    private fun load(after: Long?, append: Boolean = false) {
        val context = client ?: return
        val peer = snapshot.peerId ?: return
        val token = ++loadToken
        snapshot = snapshot.copy(loading = true, loadFailed = false).withReload()
        worker.execute {
            val result = try {
                context.load(peer, after)
            } catch (e: Exception) {
                ChatLoadResult.Unavailable
            }
            main.post {
                if (closed || token != loadToken || client !== context) return@post
                val page = (result as? ChatLoadResult.Page)?.page
                    ?.takeIf { it.principalId == context.principalId && it.peerId == peer }
                snapshot = (if (page == null) {
                    snapshot.copy(loading = false, loadFailed = true)
                } else {
                    anchor = page.anchor
                    val kept = if (append) snapshot.messages else emptyList()
                    val last = kept.lastOrNull()?.sequence ?: 0L
                    snapshot.copy(
                        loading = false, loadFailed = false, recordsLoaded = true,
                        messages = kept + page.messages.filter { it.sequence > last },
                        nextCursor = page.nextCursor,
                    )
                }).withReload()
            }
        }
    }

    /** On resume: content past its lifetime by trusted server time is cleared from the screen and the journal. */
    fun refreshExpiry() {
        onMain()
        val context = client ?: return
        val time = anchor ?: return
        if (closed) return
        val kept = snapshot.messages.filter { time.payloadVisible(it.expiresAtMs) }
        val operation = original?.takeIf { !time.payloadVisible(it.ticket.expiresAtMs) && !snapshot.busy }
        if (kept.size == snapshot.messages.size && operation == null) return
        if (operation != null) {
            original = null
            worker.execute {
                try {
                    store.clear(context.serviceOrigin, context.principalId)
                } catch (e: IOException) {
                    // The record is past its lifetime; a receipt would only answer EXPIRED.
                }
            }
        }
        snapshot = snapshot.copy(
            messages = kept,
            phase = PrivateChatPhase.EXPIRED_LOCAL,
            originalId = if (operation != null) null else snapshot.originalId,
            recoveredOriginal = if (operation != null) false else snapshot.recoveredOriginal,
        ).withReload()
    }

    /** Drops the session and the screen; an open original stays in the journal for the next attach. */
    fun suspendAuthenticatedSession() {
        onMain()
        if (closed) return
        epoch += 1
        loadToken += 1
        sendToken += 1
        session = null
        client = null
        original = null
        anchor = null
        journalChecked = false
        snapshot = PrivateChatSnapshot()
    }

    fun close() {
        onMain()
        if (closed) return
        suspendAuthenticatedSession()
        closed = true
        worker.shutdown()
    }

    override fun onCleared() {
        close()
    }

    /** Input and sending wait while storage failed, an original is open, or a preparation runs. */
    private fun locked() = snapshot.storageFailed || original != null || snapshot.phase == PrivateChatPhase.PREPARING

    /** Records can be (re)loaded with an open peer, nothing loading, and no recovered original left to check. */
    private fun PrivateChatSnapshot.withReload() = copy(
        canReloadRecords = client != null && peerId != null && !loading && !(recoveredOriginal && originalId != null),
    )

    private fun onMain() {
        check(Looper.myLooper() == Looper.getMainLooper())
    }
}
