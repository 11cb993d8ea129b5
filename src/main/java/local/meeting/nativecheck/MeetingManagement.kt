package local.meeting.nativecheck

/** A meeting as its host panel sees it; status is SCHEDULED, ACTIVE, ENDED or CANCELLED. */
data class MeetingManagement(
    val principalId: String,
    val meetingId: String,
    val title: String,
    val revision: Long,
    val startTime: Long,
    val endTime: Long,
    val waitingRoom: Boolean,
    val status: String,
    val hostId: String,
    val members: List<MeetingManagedMember>,
)

/** role is HOST, COHOST or MEMBER; admission is ADMITTED, WAITING or REJECTED. */
data class MeetingManagedMember(val principalId: String, val role: String, val admission: String)

/** The in-meeting controls: lock, and each member's microphone and hand. */
data class MeetingControls(
    val principalId: String,
    val meetingId: String,
    val revision: Long,
    val hostId: String,
    val locked: Boolean,
    val members: List<MeetingControlMember>,
)

/** state is ACTIVE or REMOVED. */
data class MeetingControlMember(
    val principalId: String,
    val state: String,
    val microphoneAllowed: Boolean,
    val mayUseMicrophone: Boolean,
    val handRaised: Boolean,
)

/** status is ADMITTED, WAITING, REJECTED, NOT_STARTED, ENDED or NO_ACCESS (title "" then). */
data class MeetingAdmission(val meetingId: String, val status: String, val title: String)
