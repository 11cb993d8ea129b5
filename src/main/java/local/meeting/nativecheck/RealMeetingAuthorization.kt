/*
 * Holds one meeting authorization tied to its owning session, with credentials that can be taken
 * only once; every method touching them is synchronized.
 */
package local.meeting.nativecheck

internal class RealMeetingAuthorization(
  private val owner: LocalRequestSession,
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
  credentials: RealMeetingCredentials,
  val lifecycleVersion: Int? = null,
  val lease: MeetingLease? = null,
) {
  private var credentials: RealMeetingCredentials? = credentials

  @Synchronized
  fun matches(session: LocalRequestSession): Boolean =
    owner === session && owner.hasLiveCookie && credentials != null && System.currentTimeMillis() < expiresAtMillis

  @Synchronized
  fun takeCredentials(): RealMeetingCredentials {
    // Throws `IllegalStateException` when the authorization no longer matches, including a second
    // take; credentials are cleared once returned.
    check(matches(owner))
    return checkNotNull(credentials).also { credentials = null }
  }

  @Synchronized
  fun discard() {
    credentials = null
  }

  override fun toString(): String = "RealMeetingAuthorization(REDACTED)"
}
