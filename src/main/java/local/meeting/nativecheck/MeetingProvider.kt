/*
 * Declares meeting lookup from an input string and lease renewal, both reporting a MeetingLookup
 * through the complete callback.
 */
package local.meeting.nativecheck

interface MeetingProvider {
    val simulated: Boolean get() = false

    fun lookup(session: LocalRequestSession, input: String, complete: (MeetingLookup) -> Unit)

    /**
     * Unless overridden, renewal immediately rejects with NOT_CONFIGURED.
     */
    fun renew(session: LocalRequestSession, lease: MeetingLease, complete: (MeetingLookup) -> Unit) =
        complete(MeetingLookup.Rejected(MeetingPhase.NOT_CONFIGURED))

}
