/*
 * Rejects every meeting lookup synchronously with phase NOT_CONFIGURED, ignoring session and
 * input.
 */
package local.meeting.nativecheck

internal object UnconfiguredMeetingProvider : MeetingProvider {
    override fun lookup(
        session: LocalRequestSession,
        input: String,
        complete: (MeetingLookup) -> Unit,
    ) = complete(MeetingLookup.Rejected(MeetingPhase.NOT_CONFIGURED))
}
