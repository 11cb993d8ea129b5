/*
 * Runs one friend-request decision at a time and publishes its progress as a Compose snapshot.
 * attachAuthenticated binds the login's principal into contacts. choose or retry then build a
 * RequestAttempt and hand it to execute, whose answer is moved to the main thread and applied only
 * while that attempt is still current. suspendAuthenticatedSession unbinds the principal and
 * resets the snapshot, so answers still in flight are dropped.
 */
package local.meeting.nativecheck

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import meeting.contacts.RequestAction
import meeting.contacts.RequestAttempt
import meeting.contacts.search.AndroidBContextOwner
import meeting.contacts.search.ReceivedRequest

/** How the executor answered one attempt. */
sealed class RequestResult {
    /** The attempt certainly changed nothing, so trying again is safe. */
    object DefinitiveNoEffect : RequestResult()
}

/**
 * READY before any attempt, RUNNING while one awaits its answer, NO_EFFECT once the executor
 * reported that nothing changed.
 */
enum class RequestPhase { READY, RUNNING, NO_EFFECT }

data class RequestSnapshot(
    val requestId: String,
    val principalId: String? = null,
    val phase: RequestPhase = RequestPhase.READY,
    val action: RequestAction? = null,
)

/**
 * The received friend request screen: accept or reject [request] as the principal bound in
 * [contacts]. Each attempt goes to [execute], whose answer may come on any thread.
 */
class RequestViewModel(
    private val contacts: AndroidBContextOwner,
    private val request: ReceivedRequest,
    private val execute: (RequestAttempt, (RequestResult) -> Unit) -> Unit,
) : ViewModel() {
    private val main = Handler(Looper.getMainLooper())
    private var session: LocalRequestSession? = null
    private var current: RequestAttempt? = null

    var snapshot by mutableStateOf(RequestSnapshot(request.requestId))
        private set

    /**
     * The principal is put into the snapshot only by attachAuthenticated and removed by
     * suspendAuthenticatedSession; a live cookie is needed as well.
     */
    val localHttpConnected: Boolean get() = snapshot.principalId != null && session?.hasLiveCookie == true

    val connecting: Boolean get() = snapshot.phase == RequestPhase.RUNNING

    fun attachAuthenticated(login: LocalRequestSession) {
        session = login
        // Forgetting the running attempt makes its late answer fail finish's identity check.
        current = null
        contacts.bind(login.principalId)
        snapshot = RequestSnapshot(request.requestId, login.principalId)
    }

    fun choose(action: RequestAction) {
        if (!localHttpConnected || connecting) return
        start(action)
    }

    /** Tries the last action again once it certainly had no effect. */
    fun retry() {
        if (!localHttpConnected || snapshot.phase != RequestPhase.NO_EFFECT) return
        // Repeats the stored action; a fresh attach resets the snapshot, leaving no action to
        // repeat.
        snapshot.action?.let(::start)
    }

    private fun start(action: RequestAction) {
        // Nothing starts while contacts has no principal bound, as after
        // suspendAuthenticatedSession.
        val principalId = contacts.principalId ?: return
        val attempt = RequestAttempt(request.requestId, action, principalId)
        current = attempt
        // RUNNING and current are set before execute, because an answer given on the main thread
        // runs finish at once inside execute. Set afterwards, RUNNING would overwrite NO_EFFECT.
        snapshot = snapshot.copy(phase = RequestPhase.RUNNING, action = action)
        execute(attempt) { result ->
            if (Looper.myLooper() == Looper.getMainLooper()) finish(attempt, result) else main.post { finish(attempt, result) }
        }
    }

    /**
     * The comparison is by identity, and each start makes a new RequestAttempt, so a retry of the
     * same action is still told apart from the earlier attempt.
     */
    private fun finish(attempt: RequestAttempt, result: RequestResult) {
        // A suspension or a new attempt since then drops this answer.
        if (current !== attempt) return
        current = null
        snapshot = snapshot.copy(
            phase = when (result) {
                RequestResult.DefinitiveNoEffect -> RequestPhase.NO_EFFECT
            },
        )
    }

    fun suspendAuthenticatedSession() {
        session = null
        current = null
        contacts.bind(null)
        snapshot = RequestSnapshot(request.requestId)
    }
}

/**
 * Any other class fails require with IllegalArgumentException.
 */
class RequestViewModelFactory : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        require(modelClass == RequestViewModel::class.java)
        @Suppress("UNCHECKED_CAST")
        return ProductionEntryWiring.createRequests() as T
    }
}
