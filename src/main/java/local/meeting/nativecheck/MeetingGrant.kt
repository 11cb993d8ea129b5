package local.meeting.nativecheck

/** The answer of a provider's lookup or renewal. */
sealed class MeetingLookup {
    class Allowed(val grant: MeetingGrant) : MeetingLookup()

    /** [retrySafe]: the request may be sent again (a renewal whose keepalive did not answer). */
    class Rejected(val reason: MeetingPhase, val retrySafe: Boolean = false) : MeetingLookup()
}

/**
 * Permission to enter one meeting's media room, bound to the session that looked it up. The
 * signature and private map key are handed out once each ([takeSignature], [takePrivateMapKey]);
 * [discard] drops them, and from then on the grant is no longer valid. [simulated] marks a
 * simulated grant (no real media behind it).
 */
class MeetingGrant(
    private val session: LocalRequestSession,
    val meetingId: String,
    val title: String,
    val sdkAppId: Int,
    val roomId: Int,
    val mediaUserId: String,
    userSig: String,
    val expiresAtMillis: Long,
    val mayUseMicrophone: Boolean,
    val mayShareScreen: Boolean,
    val simulated: Boolean,
    privateMapKey: String,
    val lifecycleVersion: Int?,
    val lease: MeetingLease? = null,
) {
    private var userSig: String? = userSig
    private var privateMapKey: String? = privateMapKey

    /** Same session with a live cookie, both secrets still held, not expired, same kind. */
    @Synchronized
    fun validFor(session: LocalRequestSession?, now: Long, simulated: Boolean): Boolean =
        session != null && session === this.session && session.hasLiveCookie &&
            userSig != null && privateMapKey != null && now < expiresAtMillis &&
            simulated == this.simulated

    @Synchronized
    fun takeSignature(): String = checkNotNull(userSig).also { userSig = null }

    @Synchronized
    fun takePrivateMapKey(): String = checkNotNull(privateMapKey).also { privateMapKey = null }

    @Synchronized
    fun discard() {
        userSig = null
        privateMapKey = null
    }

    override fun toString(): String = "MeetingGrant(REDACTED)"
}
