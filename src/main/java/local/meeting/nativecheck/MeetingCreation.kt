/*
 * State holder for the creation page. attach binds a session, open shows the page, submit sends an
 * operation with a random id, and reconcile looks up that same operation again. Results come
 * through a callback run by dispatch. A result counts only while its request token is current and
 * its session is still attached and usable. pending outlives hide and detach: a later attach shows
 * UNKNOWN to the same principal and FOREIGN to another. The HTTP transport runs the client on the
 * shared queue and turns exceptions into Unavailable.
 */
package local.meeting.nativecheck

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

enum class MeetingCreationPhase { INPUT, SUBMITTING, UNKNOWN, CREATED, NOT_CREATED, FOREIGN }

/** What the creation page draws; participantCount counts the creator too. */
data class MeetingCreationSnapshot(
    val visible: Boolean = false,
    val phase: MeetingCreationPhase = MeetingCreationPhase.INPUT,
    val busy: Boolean = false,
    val title: String? = null,
    val locator: String? = null,
    val participantCount: Int = 0,
) {
    /**
     * Submitting is open only in INPUT. After CREATED or NOT_CREATED, a new open or attach resets
     * the phase, which becomes INPUT once pending has been cleared.
     */
    val canSubmit: Boolean get() = visible && phase == MeetingCreationPhase.INPUT && !busy
    val canReconcile: Boolean get() = visible && phase == MeetingCreationPhase.UNKNOWN && !busy
}

interface MeetingCreationTransport {
    fun create(session: LocalRequestSession, operation: LocalMeetingCreationOperation, complete: (LocalMeetingCreationResult) -> Unit)
    fun reconcile(session: LocalRequestSession, operation: LocalMeetingCreationOperation, complete: (LocalMeetingCreationResult) -> Unit)
}

/** Runs LocalMeetingCreationClient on the shared worker queue. */
class HttpMeetingCreationTransport : MeetingCreationTransport {
    /**
     * Only exceptions from work become Unavailable, because complete itself is called outside the
     * try.
     */
    private fun perform(complete: (LocalMeetingCreationResult) -> Unit, work: () -> LocalMeetingCreationResult) =
        HttpMeetingProvider.enqueue {
            complete(try { work() } catch (_: Exception) { LocalMeetingCreationResult.Unavailable })
        }

    override fun create(session: LocalRequestSession, operation: LocalMeetingCreationOperation, complete: (LocalMeetingCreationResult) -> Unit) =
        perform(complete) { LocalMeetingCreationClient(session).create(operation) }

    override fun reconcile(session: LocalRequestSession, operation: LocalMeetingCreationOperation, complete: (LocalMeetingCreationResult) -> Unit) =
        perform(complete) { LocalMeetingCreationClient(session).reconcile(operation) }
}

/**
 * The older creation of a two-to-three person meeting. One creation may be outstanding; a result
 * that is not terminal leaves it UNKNOWN until a lookup of the original operation settles it.
 */
class MeetingCreation(
    private val transport: MeetingCreationTransport,
    private val dispatch: ((() -> Unit) -> Unit),
) {
    var snapshot by mutableStateOf(MeetingCreationSnapshot()); private set
    private var session: LocalRequestSession? = null
    private var request = 0L
    private var pending: LocalMeetingCreationOperation? = null
    /**
     * With no argument, this checks the attached session. With a captured session, it also
     * requires that session to still be the attached one.
     */
    private fun live(s: LocalRequestSession? = session) = s != null && s === session && LocalContactsClient(s).isUsable()
    /**
     * Returns null when nothing is pending, so callers fall back to INPUT.
     */
    private fun waitingPhase(s: LocalRequestSession) = pending?.let {
        if (it.principalId == s.principalId) MeetingCreationPhase.UNKNOWN else MeetingCreationPhase.FOREIGN
    }

    fun attach(s: LocalRequestSession) {
        detach(); session = s
        snapshot = MeetingCreationSnapshot(phase = waitingPhase(s) ?: MeetingCreationPhase.INPUT)
    }

    fun detach() {
        // Raising request makes every callback still in flight fail its token check.
        request += 1; session = null
        snapshot = MeetingCreationSnapshot()
    }

    fun open() {
        val s = session ?: return
        if (!live() || snapshot.busy) return
        snapshot = MeetingCreationSnapshot(visible = true, phase = waitingPhase(s) ?: MeetingCreationPhase.INPUT)
    }

    // A result still in flight is dropped; a created meeting stays readable for the invitation.
    fun hide() {
        request += 1
        // If the page hides mid-request with pending set, the phase becomes UNKNOWN, because the
        // dropped result might have created the meeting. busy is cleared, so reconcile can run
        // later.
        snapshot = snapshot.copy(visible = false, busy = false, phase = if (pending == null) snapshot.phase else MeetingCreationPhase.UNKNOWN)
    }

    fun submit(title: String, peers: List<String>) {
        val s = session ?: return
        // A pending operation blocks any new submit until a terminal result clears it.
        if (!live() || !snapshot.canSubmit || pending != null) return
        val op = LocalMeetingCreationOperation(s.principalId, UUID.randomUUID().toString(), title, peers)
        if (!op.isValid()) return
        // pending is set before sending, so a transport exception still leaves the operation open
        // to reconcile.
        pending = op; perform(s, op, create = true)
    }

    fun reconcile() {
        val s = session ?: return
        val op = pending ?: return
        // A FOREIGN operation belongs to another principal and is never looked up under this
        // session.
        if (!live() || snapshot.busy || op.principalId != s.principalId) return
        perform(s, op, create = false)
    }

    private fun perform(s: LocalRequestSession, op: LocalMeetingCreationOperation, create: Boolean) {
        // The token is captured per request, so a result arriving after hide, detach or a newer
        // request is ignored.
        val token = ++request
        snapshot = snapshot.copy(busy = true, phase = if (create) MeetingCreationPhase.SUBMITTING else MeetingCreationPhase.UNKNOWN)
        // finished makes only the first call count. This covers a transport that calls back twice,
        // or one that calls back and then throws into the catch below.
        val finished = AtomicBoolean()
        val callback: (LocalMeetingCreationResult) -> Unit = { result ->
            if (finished.compareAndSet(false, true)) dispatch {
                if (token == request && live(s)) {
                    // A Terminal with other ids is treated like a non-terminal result, so pending
                    // is kept and the phase becomes UNKNOWN.
                    val terminal = (result as? LocalMeetingCreationResult.Terminal)
                        ?.takeIf { it.principalId == op.principalId && it.operationId == op.operationId }
                    snapshot = when {
                        terminal?.created == true -> {
                            pending = null
                            snapshot.copy(busy = false, phase = MeetingCreationPhase.CREATED, title = terminal.title,
                                locator = terminal.locator, participantCount = terminal.peers.size + 1)
                        }
                        terminal != null -> { pending = null; snapshot.copy(busy = false, phase = MeetingCreationPhase.NOT_CREATED) }
                        else -> snapshot.copy(busy = false, phase = MeetingCreationPhase.UNKNOWN)
                    }
                }
            }
        }
        // A synchronous throw from the transport goes through the same callback and ends as
        // UNKNOWN.
        try {
            if (create) transport.create(s, op, callback) else transport.reconcile(s, op, callback)
        } catch (_: Exception) { callback(LocalMeetingCreationResult.Unavailable) }
    }
}
