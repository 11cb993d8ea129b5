/*
 * Declares the planning requests as callbacks and implements them by queueing
 * MeetingPlanningClient calls on HttpMeetingProvider's worker queue. Every implementation goes
 * through perform, which turns an exception from the client into a fixed failure value. This way
 * complete is called once per request, on the queue's thread, whether the request succeeded or
 * failed. Create and receipt fail as Unavailable, and the reads and mutations fail as null.
 */
package local.meeting.nativecheck

/**
 * The planning requests, answered through complete on any thread. MeetingPlanning delivers each
 * answer once and drops it when stale.
 */
interface MeetingPlanningTransport {
    fun create(session: LocalRequestSession, operation: MeetingPlanOperation, complete: (MeetingPlanResult) -> Unit)
    /**
     * Asks for the outcome of an operation already sent, identified by the same
     * MeetingPlanOperation, without creating it again.
     */
    fun receipt(session: LocalRequestSession, operation: MeetingPlanOperation, complete: (MeetingPlanResult) -> Unit)
    fun plans(session: LocalRequestSession, cursor: String, complete: (MeetingPlanPage?) -> Unit)
    fun management(session: LocalRequestSession, meetingId: String, complete: (MeetingManagement?) -> Unit)
    fun controls(session: LocalRequestSession, meetingId: String, complete: (MeetingControls?) -> Unit)
    /**
     * Sends an action on a target member against the management state the caller holds, including
     * its revision; answers the resulting state or null.
     */
    fun manage(session: LocalRequestSession, state: MeetingManagement, action: String, targetId: String, complete: (MeetingManagement?) -> Unit)
    /**
     * The same pattern for in-meeting controls: the held state, an action and a target, answered
     * with the new controls or null.
     */
    fun control(session: LocalRequestSession, state: MeetingControls, action: String, targetId: String, complete: (MeetingControls?) -> Unit)
    fun admission(session: LocalRequestSession, meetingId: String, complete: (MeetingAdmission?) -> Unit)
}

/** Runs MeetingPlanningClient on the shared worker queue; a failed request answers its failure value. */
class HttpMeetingPlanningTransport : MeetingPlanningTransport {
    /**
     * complete is called outside the try, so only exceptions from work become the failure value;
     * one thrown by complete itself is not caught here.
     */
    private fun <T> perform(failure: T, complete: (T) -> Unit, work: () -> T) =
        HttpMeetingProvider.enqueue { complete(try { work() } catch (_: Exception) { failure }) }

    /**
     * Any exception while creating answers Unavailable, never Invalid or NotPlanned.
     */
    override fun create(session: LocalRequestSession, operation: MeetingPlanOperation, complete: (MeetingPlanResult) -> Unit) =
        perform(MeetingPlanResult.Unavailable, complete) { MeetingPlanningClient(session).create(operation) }

    override fun receipt(session: LocalRequestSession, operation: MeetingPlanOperation, complete: (MeetingPlanResult) -> Unit) =
        perform(MeetingPlanResult.Unavailable, complete) { MeetingPlanningClient(session).receipt(operation) }

    /**
     * Reads answer null on failure, the same as a request that returned no page.
     */
    override fun plans(session: LocalRequestSession, cursor: String, complete: (MeetingPlanPage?) -> Unit) =
        perform(null, complete) { MeetingPlanningClient(session).plans(cursor) }

    override fun management(session: LocalRequestSession, meetingId: String, complete: (MeetingManagement?) -> Unit) =
        perform(null, complete) { MeetingPlanningClient(session).management(meetingId) }

    override fun controls(session: LocalRequestSession, meetingId: String, complete: (MeetingControls?) -> Unit) =
        perform(null, complete) { MeetingPlanningClient(session).controls(meetingId) }

    override fun manage(session: LocalRequestSession, state: MeetingManagement, action: String, targetId: String, complete: (MeetingManagement?) -> Unit) =
        perform(null, complete) { MeetingPlanningClient(session).manage(state, action, targetId) }

    override fun control(session: LocalRequestSession, state: MeetingControls, action: String, targetId: String, complete: (MeetingControls?) -> Unit) =
        perform(null, complete) { MeetingPlanningClient(session).control(state, action, targetId) }

    override fun admission(session: LocalRequestSession, meetingId: String, complete: (MeetingAdmission?) -> Unit) =
        perform(null, complete) { MeetingPlanningClient(session).admission(meetingId) }
}
