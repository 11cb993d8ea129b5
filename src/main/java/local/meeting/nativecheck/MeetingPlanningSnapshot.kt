package local.meeting.nativecheck

/**
 * What the planning screens draw. MeetingPlanning keeps one and replaces it on every change.
 * createPhase is "INPUT", "SUBMITTING", "UNKNOWN", "FOREIGN" or "CREATED"; an empty cursor means
 * there is no further page.
 */
data class MeetingPlanningSnapshot(
    val available: Boolean = false,
    val formVisible: Boolean = false,
    val listVisible: Boolean = false,
    val busy: Boolean = false,
    val createPhase: String = "INPUT",
    val created: MeetingPlanResult.Planned? = null,
    val message: String = "",
    val rows: List<MeetingPlanRow> = emptyList(),
    val cursor: String = "",
    val management: MeetingManagement? = null,
    val controls: MeetingControls? = null,
    val controlsVerified: Boolean = false,
    val mutationUnconfirmed: Boolean = false,
    val admissionBusy: Boolean = false,
    val admission: MeetingAdmission? = null,
)

/** One creation or schedule request; start and end are epoch ms, both 0 for a meeting that starts now. */
data class MeetingPlanOperation(
    val principalId: String,
    val operationId: String,
    val title: String,
    val peers: List<String>,
    val startTime: Long,
    val endTime: Long,
    val waitingRoom: Boolean,
) {
    // What the plan request can carry: ids, a title, at most two contacts, and valid times.
    fun valid(): Boolean = MeetingPlanningClient.id(principalId) && MeetingPlanningClient.id(operationId) &&
        MeetingPlanningClient.title(title) && peers.size <= 2 && peers.all { MeetingPlanningClient.id(it) } &&
        MeetingPlanningClient.times(startTime, endTime)
}

sealed class MeetingPlanResult {
    data class Planned(val operation: MeetingPlanOperation, val meetingId: String) : MeetingPlanResult()
    data class NotPlanned(val operation: MeetingPlanOperation) : MeetingPlanResult()
    data class Invalid(val operation: MeetingPlanOperation) : MeetingPlanResult()
    object Unobserved : MeetingPlanResult()
    object Unavailable : MeetingPlanResult()
}

data class MeetingPlanPage(val rows: List<MeetingPlanRow>, val nextCursor: String)

data class MeetingPlanRow(
    val meetingId: String,
    val title: String,
    val startTime: Long,
    val endTime: Long,
    val status: String,
    val waitingRoom: Boolean,
    val revision: Long,
)
