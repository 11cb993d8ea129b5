package local.meeting.nativecheck

/**
 * A meeting's lifecycle as GET /v1/meetings/state gives it. phase is ACTIVE, ENDED or EXPIRED;
 * role is the caller's (HOST or MEMBER); businessExpiry is null or "NONE" (then expiresAtMillis
 * is 0). The media ids are set only when the roster is bound to the media room.
 */
data class MeetingLifecycleState(
    val meetingId: String,
    val title: String,
    val phase: String,
    val role: String,
    val mediaConfigured: Boolean,
    val revision: Long,
    val expiresAtMillis: Long,
    val members: List<MeetingLifecycleMember>,
    val businessExpiry: String?,
    val mediaSdkAppId: Int?,
    val mediaRoomId: Int?,
)

/** One roster entry; state is ACTIVE or REMOVED, the two flags are the member's permissions. */
data class MeetingLifecycleMember(
    val principalId: String,
    val role: String,
    val state: String,
    val mayUseMicrophone: Boolean,
    val mayShareScreen: Boolean,
    val mediaUserId: String? = null,
)

sealed class MeetingLifecycleResult {
    data class Current(val state: MeetingLifecycleState) : MeetingLifecycleResult()
    object Forbidden : MeetingLifecycleResult()
    object Unavailable : MeetingLifecycleResult()
}

/** Lifecycle calls of the meeting model. Callbacks may come on any thread; the caller dispatches. */
interface MeetingLifecycleTransport {
    fun state(session: LocalRequestSession, meetingId: String, complete: (MeetingLifecycleState?) -> Unit)
    fun stateResult(session: LocalRequestSession, meetingId: String, complete: (MeetingLifecycleResult) -> Unit)
    fun end(session: LocalRequestSession, meetingId: String, complete: (Boolean) -> Unit)
    fun remove(session: LocalRequestSession, meetingId: String, principalId: String, complete: (Boolean) -> Unit)
}

/** Runs MeetingLifecycleClient on the shared meeting worker queue and answers from there. */
class HttpMeetingLifecycleTransport : MeetingLifecycleTransport {
    override fun state(session: LocalRequestSession, meetingId: String, complete: (MeetingLifecycleState?) -> Unit) =
        HttpMeetingProvider.enqueue { complete(MeetingLifecycleClient(session).state(meetingId)) }

    override fun stateResult(session: LocalRequestSession, meetingId: String, complete: (MeetingLifecycleResult) -> Unit) =
        HttpMeetingProvider.enqueue { complete(MeetingLifecycleClient(session).stateResult(meetingId)) }

    override fun end(session: LocalRequestSession, meetingId: String, complete: (Boolean) -> Unit) =
        HttpMeetingProvider.enqueue { complete(MeetingLifecycleClient(session).end(meetingId)) }

    override fun remove(session: LocalRequestSession, meetingId: String, principalId: String, complete: (Boolean) -> Unit) =
        HttpMeetingProvider.enqueue { complete(MeetingLifecycleClient(session).remove(meetingId, principalId)) }
}
