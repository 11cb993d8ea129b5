/*
 * LocalMeetingResult carries a lookup's answer, and only Allowed holds an authorization. The
 * authorization keeps the meeting's fields and its credentials, bound to the session that got
 * them. Its credentials can be taken only once, while that same session still has a cookie and the
 * expiry has not passed. All three methods lock the instance, so a check and a take cannot
 * interleave.
 */
package local.meeting.nativecheck

/** The simulated lookup's answer (LocalMeetingClient). */
sealed class LocalMeetingResult {
    internal class Allowed(val authorization: LocalMeetingAuthorization) : LocalMeetingResult()
    object Denied : LocalMeetingResult()
    object NotConfigured : LocalMeetingResult()
    object Unavailable : LocalMeetingResult()
}

/**
 * toString hides both values, so logging this object never prints userSig or privateMapKey.
 */
internal class LocalMeetingCredentials(val userSig: String, val privateMapKey: String) {
    override fun toString(): String = "LocalMeetingCredentials(REDACTED)"
}

/** A simulated lookup's authorization, bound to its session until its credentials are taken. */
internal class LocalMeetingAuthorization(
    private val session: LocalRequestSession,
    val locator: String,
    val meetingId: String,
    val title: String,
    val sdkAppId: Int,
    val roomId: Int,
    val mediaUserId: String,
    val issuedAtMillis: Long,
    val expiresAtMillis: Long,
    val mayUseMicrophone: Boolean,
    val mayShareScreen: Boolean,
    credentials: LocalMeetingCredentials,
    val lifecycleVersion: Int? = null,
) {
    /** Null after takeCredentials or discard. From then on, matches is always false. */
    private var credentials: LocalMeetingCredentials? = credentials

    @Synchronized
    fun matches(session: LocalRequestSession): Boolean =
        this.session === session && session.hasLiveCookie && credentials != null &&
            System.currentTimeMillis() < expiresAtMillis

    @Synchronized
    fun takeCredentials(): LocalMeetingCredentials {
        // The check runs against the stored session. An authorization that has expired, or whose
        // session dropped its cookie, throws IllegalStateException instead of handing out
        // credentials.
        check(matches(session))
        // Clearing here makes a second takeCredentials fail the check above, and makes matches
        // return false from then on.
        return checkNotNull(credentials).also { credentials = null }
    }

    @Synchronized
    fun discard() {
        credentials = null
    }

    override fun toString(): String = "LocalMeetingAuthorization(REDACTED)"
}
