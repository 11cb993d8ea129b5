/*
 * Keeps the signed-in principal's received invitations and at most one invitation operation (a
 * SEND, ACCEPT or REJECT). Each network call runs on a single worker thread, and its answer is
 * applied back on the main thread. An epoch counter, raised on attach and on suspend, is captured
 * when a request is dispatched, so answers that come back under a later epoch are dropped.
 * publish() rebuilds the snapshot's phase and flags from operation, proof, inFlight, session and
 * selection, so every change to those is followed by publish(). An operation without a proof is
 * recovered by reconcileAndContinue, and a resolved one is cleared by resetTerminal.
 */
package local.meeting.nativecheck

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import java.util.UUID
import java.util.concurrent.Executors

/** One invitation operation: a SEND by the principal, or its ACCEPT or REJECT of a received invitation. */
data class MeetingInvitationOperation(
    val principalId: String,
    val operationId: String,
    val kind: String,
    val invitationId: String,
    val meetingId: String,
    val senderId: String,
    val recipientId: String,
    val title: String,
)

/** The server's terminal answer to an operation; locator is set only for an ACCEPTED acceptance. */
data class MeetingInvitationProof(val outcome: String, val locator: String?)

/**
 * One received invitation from a list page; decideAndContinue finds a row by invitationId to take
 * its meetingId, sender and title.
 */
data class MeetingInvitationRow(
    val invitationId: String,
    val meetingId: String,
    val title: String,
    val senderId: String,
    val state: String,
    val expiresAtMillis: Long,
)

/**
 * A null nextCursor means there is no further page, and nextPage then does nothing.
 */
data class MeetingInvitationPage(val rows: List<MeetingInvitationRow>, val nextCursor: String?)

/** The current or last operation as the screens show it; phase is PROCESSING, UNKNOWN or the proof's outcome. */
data class MeetingInvitationAttempt(
    val phase: String,
    val kind: String,
    val title: String,
    val senderId: String,
    val recipientId: String,
)

/**
 * status is IDLE, LOADING, READY or FAILED and tracks only list loads; busy and the can-flags are
 * written by publish().
 */
data class MeetingInvitationsSnapshot(
    val principalId: String? = null,
    val status: String = "IDLE",
    val busy: Boolean = false,
    val rows: List<MeetingInvitationRow> = emptyList(),
    val nextCursor: String? = null,
    val attempt: MeetingInvitationAttempt? = null,
    val canReconcile: Boolean = false,
    val canReset: Boolean = false,
    val canStartOperation: Boolean = false,
    val canSend: Boolean = false,
    val selectedTitle: String? = null,
)

/**
 * Received invitations and the one invitation operation in progress. The meeting that sends
 * invite into is chosen by [select] from MeetingViewModel.invitationMeeting().
 */
class MeetingInvitationsViewModel : ViewModel() {
    /**
     * Worker results are posted here, so all fields change only on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * One thread runs the requests one at a time in the order they were submitted; the thread is a
     * daemon.
     */
    private val worker = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "local-invitations").apply { isDaemon = true }
    }
    /**
     * Null while suspended; every action returns early without it.
     */
    private var session: LocalRequestSession? = null
    /**
     * Compared with the value captured at dispatch; a mismatch means the session changed
     * meanwhile.
     */
    private var epoch = 0L
    private var closed = false
    private var selection: Pair<String, String>? = null
    /**
     * The current or last operation; suspending keeps it, so the same principal can reconcile it
     * after logging in again.
     */
    private var operation: MeetingInvitationOperation? = null
    /**
     * Null while the operation is unresolved, including when its answer was lost.
     */
    private var proof: MeetingInvitationProof? = null
    private var inFlight = false
    /**
     * Called with the locator only when an ACCEPT answers ACCEPTED with one.
     */
    private var continuation: ((String) -> Unit)? = null

    var snapshot by mutableStateOf(MeetingInvitationsSnapshot())
        private set

    /**
     * Example: principal A's operation has no proof; a login as B is refused, but once A's proof
     * exists B may attach and the operation is dropped.
     */
    fun canAttach(login: LocalRequestSession): Boolean {
        onMain()
        // An unresolved operation of another principal must stay recoverable under its own login.
        return !closed && LocalMeetingInvitationsClient(login).isUsable() &&
            (operation == null || proof != null || operation?.principalId == login.principalId)
    }

    fun attachAuthenticated(login: LocalRequestSession) {
        onMain()
        // Throws IllegalStateException when canAttach refuses.
        check(canAttach(login))
        // Any operation of another principal that reaches here already has a proof (see
        // canAttach), so nothing pending is lost.
        if (operation?.principalId != login.principalId) {
            operation = null
            proof = null
        }
        session = login
        epoch += 1
        continuation = null
        // A fresh snapshot for the new principal; publish() then restores the attempt of a kept
        // operation.
        snapshot = MeetingInvitationsSnapshot(principalId = login.principalId)
        publish()
        load()
    }

    fun suspendAuthenticatedSession() {
        onMain()
        if (closed) return
        epoch += 1
        session = null
        // A request still in flight is now orphaned; after reattaching, its operation shows
        // UNKNOWN and can be reconciled.
        inFlight = false
        continuation = null
        selection = null
        // Not published here; attachAuthenticated publishes on the next login.
        snapshot = MeetingInvitationsSnapshot()
    }

    /** The meeting that sends invite into, as (meetingId, title), or null when there is none. */
    fun select(meeting: Pair<String, String>?) {
        onMain()
        if (selection == meeting) return
        selection = meeting
        publish()
    }

    fun load() = page(null)

    fun nextPage() {
        onMain()
        snapshot.nextCursor?.let(::page)
    }

    private fun page(after: String?) {
        onMain()
        val login = session ?: return
        // busy equals inFlight, so lists are not loaded during an operation; run() loads once the
        // answer arrives.
        if (closed || snapshot.busy) return
        val started = epoch
        snapshot = snapshot.copy(status = "LOADING")
        worker.execute {
            val result = LocalMeetingInvitationsClient(login).list(after)
            main.post {
                if (closed || started != epoch) return@post
                // A null result means failure and keeps the previous rows and cursor.
                snapshot = if (result == null) snapshot.copy(status = "FAILED")
                else snapshot.copy(status = "READY", rows = result.rows, nextCursor = result.nextCursor)
            }
        }
    }

    fun send(recipientId: String) {
        onMain()
        val login = session ?: return
        val (meetingId, title) = selection ?: return
        if (!snapshot.canSend) return
        // A SEND has no invitation id yet, the principal is its sender, and a fresh UUID makes
        // each send a new operation.
        start(MeetingInvitationOperation(login.principalId, UUID.randomUUID().toString(), "SEND", "", meetingId, login.principalId, recipientId, title), null)
    }

    fun decide(invitationId: String, kind: String) = decideAndContinue(invitationId, kind, null)

    fun decideAndContinue(invitationId: String, kind: String, continueMeeting: ((String) -> Unit)?) {
        onMain()
        val login = session ?: return
        if (!snapshot.canStartOperation || kind !in setOf("ACCEPT", "REJECT")) return
        // Returns when no row, or more than one row, has this id.
        val row = snapshot.rows.singleOrNull { it.invitationId == invitationId } ?: return
        start(
            MeetingInvitationOperation(login.principalId, UUID.randomUUID().toString(), kind, invitationId, row.meetingId, row.senderId, login.principalId, row.title),
            continueMeeting,
        )
    }

    /** Asks for the receipt of an operation whose answer was lost; it never sends it again. */
    fun reconcileAndContinue(continueMeeting: (String) -> Unit) {
        onMain()
        val login = session ?: return
        val current = operation ?: return
        if (!snapshot.canReconcile) return
        // Sends the same operation (same operationId) to the receipt call instead of repeating it.
        run(login, current, continueMeeting) { it.receipt(current) }
    }

    fun resetTerminal() {
        onMain()
        if (!snapshot.canReset) return
        operation = null
        proof = null
        publish()
        load()
    }

    fun acceptedLocator(): String? = proof?.takeIf { it.outcome == "ACCEPTED" }?.locator

    /** Drops a pending continuation, so an answer that arrives later does not join the meeting. */
    fun retireContinuation() {
        onMain()
        continuation = null
    }

    private fun start(next: MeetingInvitationOperation, continueMeeting: ((String) -> Unit)?) {
        val login = session ?: return
        operation = next
        proof = null
        // proof was cleared above, so the operation counts as unresolved until the answer comes.
        run(login, next, continueMeeting) { client -> if (next.kind == "SEND") client.send(next) else client.decide(next) }
    }

    private fun run(
        login: LocalRequestSession,
        current: MeetingInvitationOperation,
        continueMeeting: ((String) -> Unit)?,
        call: (LocalMeetingInvitationsClient) -> MeetingInvitationProof?,
    ) {
        val started = epoch
        inFlight = true
        continuation = continueMeeting
        publish()
        worker.execute {
            val answer = call(LocalMeetingInvitationsClient(login))
            main.post {
                // Identity check: an answer for an operation that has since been replaced or reset
                // is ignored.
                if (closed || started != epoch || operation !== current) return@post
                inFlight = false
                // A null answer leaves proof null: phase UNKNOWN and canReconcile true.
                proof = answer
                val next = continuation
                continuation = null
                publish()
                if (answer != null) load()
                // The continuation runs after publish() and load(), so the snapshot is already
                // current when the join starts.
                answer?.takeIf { it.outcome == "ACCEPTED" }?.locator?.let { next?.invoke(it) }
            }
        }
    }

    private fun publish() {
        val current = operation
        // PROCESSING while in flight; otherwise the proof's outcome, or UNKNOWN when no proof
        // exists.
        val phase = when {
            current == null -> null
            inFlight -> "PROCESSING"
            else -> proof?.outcome ?: "UNKNOWN"
        }
        // Example: session set, not in flight, operation with proof → idle; the same operation
        // without a proof → not idle, only reconcile is offered.
        val idle = session != null && !inFlight && (current == null || proof != null)
        snapshot = snapshot.copy(
            busy = inFlight,
            attempt = current?.let { MeetingInvitationAttempt(phase!!, it.kind, it.title, it.senderId, it.recipientId) },
            canReconcile = session != null && current != null && !inFlight && proof == null,
            canReset = current != null && !inFlight && proof != null,
            canStartOperation = idle,
            canSend = idle && selection != null,
            selectedTitle = selection?.second,
        )
    }

    fun close() {
        onMain()
        if (closed) return
        // Suspend runs before closed is set, because it returns early once closed.
        suspendAuthenticatedSession()
        closed = true
        // Queued work may still finish, but its posts see closed and change nothing.
        worker.shutdown()
    }

    override fun onCleared() {
        close()
    }

    private fun onMain() {
        // Throws IllegalStateException off the main thread.
        check(Looper.myLooper() == Looper.getMainLooper())
    }
}
