package local.meeting.nativecheck

/**
 * Where the meeting screen stands. The lookup outcomes (NOT_CONFIGURED, NOT_FOUND, NO_ACCESS,
 * ENDED, NETWORK_ERROR) double as the reason of a rejected lookup.
 */
enum class MeetingPhase {
    HOME,
    INPUT,
    EMPTY,
    VERIFYING,
    PREJOIN,
    ENTERING,
    ENTER_UNKNOWN,
    ROOM,
    EXITING,
    CLEANUP_BLOCKED,
    NOT_CONFIGURED,
    NOT_FOUND,
    NO_ACCESS,
    ENDED,
    NETWORK_ERROR,
    GRANT_REJECTED,
}

/** The local microphone as the meeting model tracks it. */
enum class MicrophoneState {
    OFF,
    PERMISSION_PENDING,
    REQUESTED_UNVERIFIED,
    DENIED,
    STOPPING,
    STOP_UNKNOWN,
}

/**
 * A meeting number or id as typed: white space (spaces, no-break spaces, line breaks) is removed,
 * so "123 456 789" and "123456789" name the same meeting.
 */
fun normalizeMeetingIdentifier(value: String): String = value.filterNot { it.isWhitespace() }
