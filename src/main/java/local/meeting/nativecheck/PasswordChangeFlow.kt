/*
 * Runs a one-time password change for one account. submit checks the inputs and logs in with the
 * current password, which must report a required change for the same principal. It then takes a
 * per-account fence, posts the new password and logs in with the new password to confirm. Each
 * step carries an epoch token, and close() or a newer operation bumps the epoch so stale steps
 * return without writing state. Once the post has begun, a failed confirmation leaves the outcome
 * unknown, and reconcile() can retry only the confirming login.
 */
package local.meeting.nativecheck

import java.nio.CharBuffer
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets

class PasswordChangeFlow(
    private val endpoint: ServiceEndpoint,
    val rawAccount: String,
    val principalId: String,
    initialCookie: String
) {
    /**
     * UNKNOWN means the post may have reached the server but no confirming login has succeeded
     * yet; only RESOLVED settles that.
     */
    private enum class Phase { READY, VALIDATING, SUBMITTING, UNKNOWN, RECONCILING, RESOLVED, CLOSED }
    private var epoch = 0L
    private var closed = false
    private var postStarted = false
    private var phase = Phase.READY
    private var cookie: String? = initialCookie

    /**
     * Stays true after close(), because postStarted is never cleared and only a confirming login
     * moves the phase to RESOLVED.
     */
    val hasUnknownOutcome: Boolean get() = synchronized(this) { postStarted && phase != Phase.RESOLVED }

    fun submit(currentPassword: String, newPassword: String, confirmation: String): SignInResult {
        if (!validPassword(currentPassword) || !validPassword(newPassword) ||
            confirmation != newPassword || newPassword == currentPassword
        ) return SignInResult.Denied
        // A resolved flow denies, and a started post returns Unknown carrying this flow for
        // reconciliation. Only an unclosed READY flow begins, and the bumped epoch becomes this
        // attempt's token.
        val token = synchronized(this) {
            if (phase == Phase.RESOLVED) return SignInResult.Denied
            if (postStarted) return SignInResult.Unknown(this)
            if (closed || phase != Phase.READY) return SignInResult.Denied
            phase = Phase.VALIDATING
            cookie = null
            ++epoch
        }
        // The login runs outside the lock, so close() may bump the epoch meanwhile; the live check
        // afterwards throws away a stale result.
        val proof = LocalSessionProtocol.login(endpoint, rawAccount, currentPassword)
        if (!live(token)) return SignInResult.Denied
        if (proof.kind != LocalLoginKind.CHANGE_REQUIRED || proof.principalId != principalId ||
            proof.cookie == null
        ) {
            synchronized(this) { if (epoch == token && !closed) phase = Phase.READY }
            return if (proof.kind == LocalLoginKind.UNKNOWN) SignInResult.Unknown() else SignInResult.Denied
        }
        // At most one flow per endpoint and account may hold the fence. On failure the result
        // carries whatever flow find reports for that account.
        if (!PasswordChangeFences.reserve(endpoint, rawAccount, this)) {
            synchronized(this) { if (epoch == token && !closed) phase = Phase.READY }
            return SignInResult.Unknown(PasswordChangeFences.find(endpoint, rawAccount))
        }
        val sent = synchronized(this) {
            if (epoch != token || closed || phase != Phase.VALIDATING) false
            else {
                phase = Phase.SUBMITTING
                // Set before the request goes out and never reset, so from here this flow cannot
                // return to READY.
                postStarted = true
                cookie = null
                true
            }
        }
        if (!sent) {
            PasswordChangeFences.resolved(endpoint, rawAccount, this)
            return SignInResult.Denied
        }
        // Errors are ignored because the server may have applied the change anyway; the confirming
        // login decides the outcome.
        try { LocalSessionProtocol.exchange(endpoint, "/v1/local-session/password",
            LocalSessionProtocol.form(mapOf("newPassword" to newPassword)),
            LocalSessionProtocol.headers(proof.cookie)) } catch (_: Exception) {}
        if (!live(token)) return SignInResult.Unknown(this)
        return probe(token, newPassword)
    }

    fun reconcile(newPassword: String): SignInResult {
        if (!validPassword(newPassword)) return SignInResult.Unknown(if (hasUnknownOutcome) this else null)
        val token = synchronized(this) {
            if (!postStarted || phase == Phase.RESOLVED) return SignInResult.Denied
            if (phase == Phase.VALIDATING || phase == Phase.SUBMITTING || phase == Phase.RECONCILING)
                return SignInResult.Unknown(this)
            // Reconciling reopens a closed flow and issues a fresh token, so a flow that close()
            // left UNKNOWN can still be confirmed.
            closed = false
            phase = Phase.RECONCILING
            ++epoch
        }
        return probe(token, newPassword)
    }

    private fun probe(token: Long, newPassword: String): SignInResult {
        if (!live(token)) return SignInResult.Unknown(this)
        val proof = LocalSessionProtocol.login(endpoint, rawAccount, newPassword)
        // Only a BUSINESS login for the same principal proves the new password took effect.
        // Anything else marks the outcome UNKNOWN unless another step already resolved it.
        if (proof.kind != LocalLoginKind.BUSINESS || proof.principalId != principalId) {
            synchronized(this) { if (epoch == token && phase != Phase.RESOLVED) phase = Phase.UNKNOWN }
            return SignInResult.Unknown(this)
        }
        val session = LocalRequestSession.fromProof(endpoint, proof, rawAccount)
        val accepted = synchronized(this) {
            if (epoch != token || closed) false
            else { phase = Phase.RESOLVED; cookie = null; true }
        }
        // If the flow was closed or superseded during the login, the new session's cookie is
        // discarded instead of being returned.
        if (!accepted) {
            session.discardCookie()
            return SignInResult.Unknown(this)
        }
        PasswordChangeFences.resolved(endpoint, rawAccount, this)
        return SignInResult.Business(session)
    }

    // A token is live only while no newer operation or close() has bumped the epoch.
    private fun live(token: Long) = synchronized(this) { epoch == token && !closed }

    fun close() = synchronized(this) {
        closed = true
        ++epoch
        cookie = null
        phase = if (phase == Phase.RESOLVED) Phase.RESOLVED else if (postStarted) Phase.UNKNOWN else Phase.CLOSED
    }

    private fun validPassword(value: String) = value.isNotEmpty() && value.none { it == '\u0000' } &&
        try { StandardCharsets.UTF_8.newEncoder().onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT).encode(CharBuffer.wrap(value)).remaining() <= 1024 }
        catch (_: Exception) { false }

    constructor(endpoint: String, rawAccount: String, principalId: String, initialCookie: String) :
        this(ServiceEndpoint.diagnostic(endpoint), rawAccount, principalId, initialCookie)
}
