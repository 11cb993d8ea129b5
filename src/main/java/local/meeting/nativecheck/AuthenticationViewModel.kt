/*
 * Runs account sign-in, a forced password change and the business handoff, and publishes each step
 * as an AuthenticationSnapshot that Compose observes. Public calls must run on the main thread and
 * queue blocking work on one daemon worker thread. Results are posted back to receive, which drops
 * any result whose epoch token is no longer current. A password-change challenge with an unknown
 * outcome is held as a fence. Only a business session for the fenced principal that comes from
 * that same challenge, once its outcome is known, clears the fence; every other result leads to
 * the recovery state.
 */
package local.meeting.nativecheck

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException

/**
 * handoff gets the new session and a callback taking the accepted flag. configuredEndpoint takes
 * precedence over the endpoint string given to login.
 */
internal class AuthenticationViewModel @JvmOverloads constructor(
    private val handoff: (LocalRequestSession, (Boolean) -> Unit) -> Unit,
    private val onBusinessSuspended: () -> Unit = {},
    private val configuredEndpoint: ServiceEndpoint? = null,
    private val deploymentSupplied: Boolean = false,
) : ViewModel() {
    // Each assignment triggers recomposition; every writer runs on the main thread.
    private var snapshotState by mutableStateOf(AuthenticationSnapshot())
    val snapshot: AuthenticationSnapshot get() = snapshotState
    private val main = Handler(Looper.getMainLooper())
    // One thread runs sign-in calls and logout cleanups in submission order; as a daemon it does
    // not keep the process alive.
    private val worker = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "local-authentication").apply { isDaemon = true }
    }
    // The challenge now selected, the session awaiting the handoff reply, and the accepted
    // business session.
    private var flow: PasswordChangeFlow? = null
    private var pendingHandoff: LocalRequestSession? = null
    private var businessSession: LocalRequestSession? = null

    // A challenge whose outcome is unknown; kept until a matching business session resolves it.
    private var fencedFlow: PasswordChangeFlow? = null
    // Principal of the fenced challenge, captured when the fence was set and compared with an
    // incoming business session.
    private var expectedPrincipal: String? = null

    // Incremented on every state reset so that stale worker results are discarded.
    private var epoch = 0L
    // Once true, every public entry point and every posted result returns early.
    private var closed = false
    private var businessAccepted: ((LocalRequestSession) -> Unit)? = null

    // If a business session already exists, the listener is called at once, so registering late
    // still delivers it; exceptions from the listener are ignored.
    fun setBusinessAcceptedListener(listener: (LocalRequestSession) -> Unit) {
        main()
        if (closed) return
        businessAccepted = listener
        val session = businessSession ?: return
        try {
            listener(session)
        } catch (_: Exception) {
        }
    }

    // Compares by identity, so an invalidation from an earlier session is ignored after a newer
    // one is accepted.
    fun invalidateBusiness(owner: LocalRequestSession) {
        main()
        if (closed || businessSession !== owner) return
        backToLogin()
        snapshotState = snapshot.copy(busy = false, sessionExpired = true)
    }

    // Regex.matches needs the whole string to match, so "12345" or "12a456" is denied without any
    // request. With no configured endpoint and deploymentSupplied set, the result is Unknown
    // without a request.
    fun login(endpoint: String, rawAccount: String) {
        main()
        if (closed || snapshot.busy || snapshot.phase != AuthenticationPhase.LOGIN) return
        if (!Regex("[0-9]{6}").matches(rawAccount)) {
            snapshotState = AuthenticationSnapshot(error = AuthenticationError.DENIED)
            return
        }
        execute(null) {
            configuredEndpoint?.let { LocalRequestSession.signInAccount(it, rawAccount) }
                ?: if (deploymentSupplied) {
                    SignInResult.Unknown()
                } else {
                    LocalRequestSession.signInAccount(endpoint, rawAccount)
                }
        }
    }

    // While a fence exists, no request is sent; the fenced challenge is selected again and the
    // recovery state is shown.
    fun login(endpoint: String, rawAccount: String, rawPassword: String) {
        main()
        if (closed || snapshot.busy || snapshot.phase != AuthenticationPhase.LOGIN) return
        fencedFlow?.let {
            flow = it
            snapshotState = AuthenticationSnapshot(
                phase = AuthenticationPhase.PASSWORD_UNKNOWN,
                error = AuthenticationError.RECOVERY_REQUIRED,
            )
            return
        }
        execute(null) {
            configuredEndpoint?.let { LocalRequestSession.signIn(it, rawAccount, rawPassword) }
                ?: if (deploymentSupplied) {
                    SignInResult.Unknown()
                } else {
                    LocalRequestSession.signIn(endpoint, rawAccount, rawPassword)
                }
        }
    }

    // The selected challenge is passed to execute, so an exception it throws turns into Unknown
    // when that challenge reports an unknown outcome.
    fun submit(currentPassword: String, newPassword: String, confirmation: String) {
        main()
        if (closed || snapshot.busy || snapshot.phase != AuthenticationPhase.PASSWORD_CHANGE || fencedFlow != null) return
        val selected = flow ?: return
        execute(selected) {
            selected.submit(currentPassword, newPassword, confirmation)
        }
    }

    // The phase is not checked here; a fence alone permits reconciling, and the current error is
    // kept while the request runs.
    fun reconcile(newPassword: String) {
        main()
        if (closed || snapshot.busy) return
        val selected = fencedFlow ?: return
        flow = selected
        snapshotState = snapshot.copy(
            phase = AuthenticationPhase.PASSWORD_UNKNOWN,
        )
        execute(selected) {
            selected.reconcile(newPassword)
        }
    }

    // Incrementing epoch makes in-flight results stale. Closing the selected challenge may turn it
    // into the fence, and the fenced challenge stays selected. The identity check logs out a
    // session only once when it is both the pending handoff and the business session.
    fun backToLogin() {
        main()
        if (closed) return
        epoch++
        closeChallenge(flow)
        flow = fencedFlow
        val currentHandoff = pendingHandoff
        pendingHandoff = null
        val currentBusiness = businessSession
        businessSession = null
        suspendBusiness()
        currentHandoff?.let(::dispose)
        if (currentBusiness !== currentHandoff) currentBusiness?.let(::dispose)
        snapshotState = AuthenticationSnapshot()
    }

    // Example: with epoch 4 the token is 5; if backToLogin runs before the result arrives, epoch
    // becomes 6 and receive discards it. The phase is kept; only busy and error change.
    private fun execute(
        challenge: PasswordChangeFlow?,
        action: () -> SignInResult,
    ) {
        val token = ++epoch
        snapshotState = snapshot.copy(busy = true, error = null)
        worker.execute {
            val result = try {
                action()
            } catch (_: Exception) {
                if (challenge?.hasUnknownOutcome == true) {
                    SignInResult.Unknown(challenge)
                } else {
                    SignInResult.Denied
                }
            }
            // Results always return to the main thread, so state is touched on one thread only.
            main.post { receive(token, challenge, result) }
        }
    }

    // Fences are recorded before the staleness check, so a challenge left with an unknown outcome
    // is kept even when its result is dropped. The result's own challenge is checked first, and
    // the first fence set wins.
    private fun receive(
        token: Long,
        originatingFlow: PasswordChangeFlow?,
        result: SignInResult,
    ) {
        main()
        (result as? SignInResult.Unknown)?.flow?.let(::rememberFence)
        rememberFence(originatingFlow)
        if (closed || token != epoch) {
            discard(result)
            return
        }
        when (result) {
            is SignInResult.Business -> {
                acceptBusiness(token, originatingFlow, result.session)
                return
            }
            is SignInResult.ChangeRequired -> {
                // With a fence, a newly issued challenge is closed and the fenced one stays
                // selected.
                if (fencedFlow != null) {
                    closeChallenge(result.flow)
                    flow = fencedFlow
                    snapshotState = unknownSnapshot()
                    return
                }
                if (flow !== result.flow) closeChallenge(flow)
                flow = result.flow
                snapshotState = AuthenticationSnapshot(AuthenticationPhase.PASSWORD_CHANGE)
                return
            }
            is SignInResult.Denied -> {
                // A denial while a challenge is selected, such as a wrong current password, stays
                // in PASSWORD_CHANGE with DENIED.
                snapshotState = if (fencedFlow != null) {
                    unknownSnapshot()
                } else {
                    AuthenticationSnapshot(
                        phase = if (flow == null) AuthenticationPhase.LOGIN else AuthenticationPhase.PASSWORD_CHANGE,
                        error = AuthenticationError.DENIED,
                    )
                }
                return
            }
            is SignInResult.Unknown -> {
                // An Unknown carrying an unknown-outcome challenge was fenced above, so it takes
                // this branch; otherwise the result is UNAVAILABLE on the login phase.
                fencedFlow?.let {
                    flow = it
                    snapshotState = unknownSnapshot()
                    return
                }
                snapshotState = AuthenticationSnapshot(error = AuthenticationError.UNAVAILABLE)
                return
            }
        }
    }

    // With a fence, the session must belong to expectedPrincipal, come from the fenced challenge
    // itself, and that challenge must no longer report an unknown outcome. Example: with a fence
    // for principal A, a plain login (originatingFlow null) returning a session for A still
    // conflicts, so the session is logged out and recovery is shown.
    private fun acceptBusiness(
        token: Long,
        originatingFlow: PasswordChangeFlow?,
        session: LocalRequestSession,
    ) {
        val selectedPrincipal = originatingFlow?.principalId
        val selectedFence = fencedFlow
        val principalConflict =
            selectedPrincipal != null && session.principalId != selectedPrincipal
        val fenceConflict = selectedFence != null &&
            (session.principalId != expectedPrincipal ||
                originatingFlow !== selectedFence ||
                selectedFence.hasUnknownOutcome)
        if (principalConflict || fenceConflict) {
            dispose(session)
            snapshotState = selectedFence?.let { unknownSnapshot() }
                ?: AuthenticationSnapshot(
                    phase = AuthenticationPhase.PASSWORD_CHANGE,
                    error = AuthenticationError.UNAVAILABLE,
                )
            return
        }
        // The fence is cleared only after every check above has passed.
        if (selectedFence != null) {
            closeChallenge(selectedFence)
            fencedFlow = null
            expectedPrincipal = null
        }
        closeChallenge(flow)
        flow = null
        // pendingHandoff is set before calling handoff so completeHandoff can match the reply by
        // identity; if handoff throws, this counts as a rejection.
        pendingHandoff = session
        try {
            handoff(session) { accepted -> main.post { completeHandoff(token, session, accepted) } }
        } catch (_: Exception) {
            completeHandoff(token, session, false)
        }
    }

    // A late reply (closed, epoch changed, or another pending session) logs out the session unless
    // it already became the business session. A fence that appeared during the handoff also
    // rejects it.
    private fun completeHandoff(
        token: Long,
        session: LocalRequestSession,
        accepted: Boolean,
    ) {
        main()
        if (closed || token != epoch || pendingHandoff !== session) {
            if (businessSession !== session) dispose(session)
            return
        }
        pendingHandoff = null
        if (!accepted || fencedFlow != null) {
            suspendBusiness()
            dispose(session)
            snapshotState = fencedFlow?.let { unknownSnapshot() }
                ?: AuthenticationSnapshot(error = AuthenticationError.DENIED)
            return
        }
        businessSession = session
        snapshotState = AuthenticationSnapshot(AuthenticationPhase.BUSINESS)
        try {
            businessAccepted?.invoke(session)
        } catch (_: Exception) {
        }
    }

    // While a fence is set, later unknown-outcome challenges are ignored.
    private fun rememberFence(candidate: PasswordChangeFlow?) {
        if (
            candidate?.hasUnknownOutcome == true &&
            fencedFlow == null
        ) {
            fencedFlow = candidate
            expectedPrincipal = candidate.principalId
        }
    }

    // The outcome is checked after close, so a challenge closed while still unknown becomes the
    // fence.
    private fun closeChallenge(candidate: PasswordChangeFlow?) {
        candidate ?: return
        candidate.close()
        rememberFence(candidate)
    }

    // A stale result releases its session or challenge, but never closes the challenge currently
    // selected.
    private fun discard(result: SignInResult) {
        when (result) {
            is SignInResult.Business -> dispose(result.session)
            is SignInResult.ChangeRequired -> if (result.flow !== flow) closeChallenge(result.flow)
            is SignInResult.Unknown -> if (result.flow !== flow) closeChallenge(result.flow)
            is SignInResult.Denied -> Unit
        }
    }

    private fun unknownSnapshot(): AuthenticationSnapshot = AuthenticationSnapshot(
        phase = AuthenticationPhase.PASSWORD_UNKNOWN,
        error = AuthenticationError.RECOVERY_REQUIRED,
    )

    // Exceptions from the callback are ignored so the reset that follows still completes.
    private fun suspendBusiness() {
        try {
            onBusinessSuspended()
        } catch (_: Exception) {
        }
    }

    // Logout runs off the main thread. After close shuts the worker down, it rejects new tasks;
    // for example, a late handoff reply then logs out on a new daemon thread.
    private fun dispose(session: LocalRequestSession) {
        val cleanup = Runnable {
            try {
                session.logout()
            } catch (_: Exception) {
            }
        }
        try {
            worker.execute(cleanup)
        } catch (_: RejectedExecutionException) {
            Thread(cleanup, "local-authentication-cleanup").apply {
                isDaemon = true
            }.start()
        }
    }

    // Disposals are queued before shutdown, and ExecutorService.shutdown still runs tasks already
    // submitted, so those logouts complete. The fenced challenge is closed separately when it is
    // not the selected one.
    fun close() {
        main()
        if (closed) return
        closed = true
        epoch++
        businessAccepted = null
        closeChallenge(flow)
        if (fencedFlow !== flow) closeChallenge(fencedFlow)
        val currentHandoff = pendingHandoff
        pendingHandoff = null
        val currentBusiness = businessSession
        businessSession = null
        suspendBusiness()
        currentHandoff?.let(::dispose)
        if (currentBusiness !== currentHandoff) currentBusiness?.let(::dispose)
        snapshotState = AuthenticationSnapshot()
        worker.shutdown()
    }

    // check throws IllegalStateException when called off the main looper.
    private fun main() {
        check(Looper.myLooper() == Looper.getMainLooper())
    }

    override fun onCleared() {
        close()
    }
}
