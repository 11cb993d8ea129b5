/*
 * Adapts `RealMeetingClient` to `MeetingProvider`: `lookup` and `renew` both go through `run`.
 * `run` rejects at once when the provider is disabled or the origin differs from the expected one.
 * Otherwise it runs the client call on an executor and maps each `RealMeetingResult` to a
 * `MeetingLookup` passed to `complete`. Credentials are taken from an authorization only after it
 * matches the session and expected app id. An authorization or grant that fails these checks is
 * discarded, and so is a grant whose delivery callback throws.
 */
package local.meeting.nativecheck

internal class RealHttpMeetingProvider(
  private val enabled: Boolean = false,
  private val execute: (((() -> Unit) -> Unit))? = null,
  private val renewable: Boolean = false,
  private val expectedSdkAppId: Int? = null,
  private val expectedOrigin: String? = null,
) : MeetingProvider {
  override val simulated: Boolean = false

  override fun lookup(session: LocalRequestSession, input: String, complete: (MeetingLookup) -> Unit) {
    run(session, input = input, expected = null, complete)
  }

  override fun renew(session: LocalRequestSession, lease: MeetingLease, complete: (MeetingLookup) -> Unit) {
    run(session, lease.locator, lease, complete)
  }

  private fun run(session: LocalRequestSession, input: String, expected: MeetingLease?, complete: (MeetingLookup) -> Unit) {
    if (!enabled) return deliver(complete, MeetingLookup.Rejected(MeetingPhase.NOT_CONFIGURED))
    if (expectedOrigin != null && session.serviceOrigin != expectedOrigin) return deliver(complete, MeetingLookup.Rejected(MeetingPhase.NO_ACCESS))
    try {
      (execute ?: if (expected == null) { { task: () -> Unit -> HttpMeetingProvider.enqueue(task) } } else { { task: () -> Unit -> HttpMeetingProvider.enqueueDeadline(task) } }).invoke {
        val lookup = try {
          val result = if (expected == null) RealMeetingClient(session, renewable).lookup(input) else RealMeetingClient(session, renewable).renew(expected)
          when (result) {
            is RealMeetingResult.Allowed -> {
              val auth = result.authorization
              // A mismatched session or app id discards the authorization without taking its
              // credentials.
              if (auth.matches(session) && (expectedSdkAppId == null || auth.sdkAppId == expectedSdkAppId)) {
                val credentials = auth.takeCredentials()
                val grant = MeetingGrant(session, auth.meetingId, auth.title, auth.sdkAppId, auth.roomId, auth.mediaUserId, credentials.userSig, auth.expiresAtMillis, auth.mayUseMicrophone, auth.mayShareScreen, false, credentials.privateMapKey, auth.lifecycleVersion, auth.lease)
                // The grant is checked against the current time; a grant that fails is discarded
                // before `NO_ACCESS` is reported.
                if (grant.validFor(session, System.currentTimeMillis(), false)) MeetingLookup.Allowed(grant) else { grant.discard(); MeetingLookup.Rejected(MeetingPhase.NO_ACCESS) }
              } else {
                auth.discard(); MeetingLookup.Rejected(MeetingPhase.NO_ACCESS)
              }
            }
            RealMeetingResult.NotConfigured -> MeetingLookup.Rejected(MeetingPhase.NOT_CONFIGURED)
            RealMeetingResult.Denied -> MeetingLookup.Rejected(MeetingPhase.NO_ACCESS)
            RealMeetingResult.Unavailable -> MeetingLookup.Rejected(MeetingPhase.NETWORK_ERROR)
            // Only `Retryable` sets the retry flag; `Unavailable` reports the same phase without
            // it.
            RealMeetingResult.Retryable -> MeetingLookup.Rejected(MeetingPhase.NETWORK_ERROR, true)
          }
        } catch (_: Exception) {
          MeetingLookup.Rejected(MeetingPhase.NETWORK_ERROR)
        }
        deliver(complete, lookup)
      }
    } catch (_: Exception) {
      // Reached when scheduling itself throws, so the failure is delivered on the caller's thread
      // instead of the executor's.
      deliver(complete, MeetingLookup.Rejected(MeetingPhase.NETWORK_ERROR))
    }
  }

  private fun deliver(complete: (MeetingLookup) -> Unit, lookup: MeetingLookup) {
    // If the callback throws, an allowed grant is discarded so its credentials are not left held
    // by a result nobody received.
    try { complete(lookup) } catch (_: Exception) { (lookup as? MeetingLookup.Allowed)?.grant?.discard() }
  }
}
