package local.meeting.nativecheck

/**
 * A signed-in local session: the principal, the endpoint it was won at and its cookie. Worker
 * threads read the cookie, so it is volatile; once logged out or discarded it never comes back.
 */
class LocalRequestSession private constructor(
    val transport: ServiceEndpoint,
    val principalId: String,
    val loginAccount: String,
    cookie: String,
) {
    @Volatile private var cookie: String? = cookie

    val serviceOrigin: String get() = transport.origin
    val hasLiveCookie: Boolean get() = cookie != null

    fun requestHeaders(): Map<String, String> = LocalSessionProtocol.headers(cookie)

    /** Drops the cookie without telling the server. */
    fun discardCookie() {
        cookie = null
    }

    /** Ends the session on the server (the answer is not needed) and drops the cookie. */
    fun logout() {
        val current = synchronized(this) { cookie.also { cookie = null } } ?: return
        try {
            LocalSessionProtocol.exchange(transport, "/v1/local-session/logout", "", LocalSessionProtocol.headers(current))
        } catch (_: Exception) {
        }
    }

    companion object {
        fun signInAccount(endpoint: ServiceEndpoint, rawAccount: String): SignInResult =
            result(endpoint, rawAccount, LocalSessionProtocol.loginAccount(endpoint, rawAccount))

        fun signInAccount(endpoint: String, rawAccount: String): SignInResult =
            signInAccount(ServiceEndpoint.diagnostic(endpoint), rawAccount)

        fun signIn(endpoint: ServiceEndpoint, rawAccount: String, rawPassword: String): SignInResult =
            result(endpoint, rawAccount, LocalSessionProtocol.login(endpoint, rawAccount, rawPassword))

        fun signIn(endpoint: String, rawAccount: String, rawPassword: String): SignInResult =
            signIn(ServiceEndpoint.diagnostic(endpoint), rawAccount, rawPassword)

        /** A session from a BUSINESS login observation. */
        internal fun fromProof(endpoint: ServiceEndpoint, proof: LocalLoginObservation, rawAccount: String): LocalRequestSession {
            check(proof.kind == LocalLoginKind.BUSINESS)
            return LocalRequestSession(endpoint, checkNotNull(proof.principalId), rawAccount, checkNotNull(proof.cookie))
        }

        private fun result(endpoint: ServiceEndpoint, rawAccount: String, proof: LocalLoginObservation): SignInResult = when (proof.kind) {
            LocalLoginKind.BUSINESS -> SignInResult.Business(fromProof(endpoint, proof, rawAccount))
            LocalLoginKind.CHANGE_REQUIRED -> SignInResult.ChangeRequired(
                PasswordChangeFlow(endpoint, rawAccount, checkNotNull(proof.principalId), checkNotNull(proof.cookie)),
            )
            LocalLoginKind.DENIED -> SignInResult.Denied
            LocalLoginKind.UNKNOWN -> SignInResult.Unknown()
        }
    }
}

/** What a sign-in, a password change or its reconciliation ended in. */
sealed class SignInResult {
    class Business(val session: LocalRequestSession) : SignInResult()
    class ChangeRequired(val flow: PasswordChangeFlow) : SignInResult()
    object Denied : SignInResult()
    /** The outcome is not known; a flow is given when a password change may have taken effect. */
    class Unknown(val flow: PasswordChangeFlow? = null) : SignInResult()
}

internal enum class LocalLoginKind { DENIED, UNKNOWN, BUSINESS, CHANGE_REQUIRED }

/** One login answer as LocalSessionProtocol.login read it; cookie is "meeting_local_session=<value>". */
internal data class LocalLoginObservation(
    val kind: LocalLoginKind,
    val principalId: String? = null,
    val cookie: String? = null,
)

/** One answer of the server: the decoded form fields and the headers the clients check. */
data class LocalSessionResponse(
    val status: Int,
    val fields: Map<String, String>,
    val setCookies: List<String>,
    val cacheControl: String?,
    val serverDateMillis: Long?,
    val receivedAtMillis: Long,
    val requestDurationMillis: Long,
)
