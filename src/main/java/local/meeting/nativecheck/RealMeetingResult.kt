package local.meeting.nativecheck

/** The real lookup's or lease renewal's answer (RealMeetingClient). */
sealed class RealMeetingResult {
    internal class Allowed(val authorization: RealMeetingAuthorization) : RealMeetingResult()
    object Denied : RealMeetingResult()
    object NotConfigured : RealMeetingResult()
    object Unavailable : RealMeetingResult()

    /** The keepalive before a renewal did not answer as required; the renewal may be retried. */
    object Retryable : RealMeetingResult()
}

internal class RealMeetingCredentials(val userSig: String, val privateMapKey: String) {
    override fun toString(): String = "RealMeetingCredentials(REDACTED)"
}
