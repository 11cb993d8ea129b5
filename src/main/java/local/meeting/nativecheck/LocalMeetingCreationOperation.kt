/*
 * An operation pairs a creator and a random operation id with a title and one or two contacts.
 * isValid is its full check before sending. Unavailable and Unobserved leave the outcome open, and
 * MeetingCreation keeps such an operation UNKNOWN. Terminal repeats the operation's ids, so it can
 * be matched to the operation.
 */
package local.meeting.nativecheck

/** One two-to-three person creation: the creator and one or two contacts. */
data class LocalMeetingCreationOperation(
    val principalId: String,
    val operationId: String,
    val title: String,
    val peers: List<String>,
) {
    /**
     * Keeping the creator out of peers means peers.size + 1 is two or three people.
     */
    fun isValid(): Boolean = MeetingPlanningClient.id(principalId) && MeetingPlanningClient.id(operationId) &&
        validForm(title, peers) && principalId !in peers

    /**
     * validForm checks only the title and the peers, not the ids. For example, ["b","b"] fails
     * because distinct gives 1 against size 2, and an empty list or three peers fall outside 1..2.
     */
    companion object {
        /** A valid title and one or two distinct contact ids. */
        fun validForm(title: String, peers: List<String>): Boolean = MeetingPlanningClient.title(title) &&
            peers.size in 1..2 && peers.all { MeetingPlanningClient.id(it) } && peers.distinct().size == peers.size
    }
}

sealed class LocalMeetingCreationResult {
    object Unavailable : LocalMeetingCreationResult()
    object Unobserved : LocalMeetingCreationResult()
    /**
     * MeetingCreation shows CREATED when created is true and NOT_CREATED when it is false. Either
     * way the operation is cleared.
     */
    data class Terminal(
        val principalId: String,
        val operationId: String,
        val title: String,
        val peers: List<String>,
        val meetingId: String,
        val locator: String,
        val created: Boolean,
    ) : LocalMeetingCreationResult()
}
