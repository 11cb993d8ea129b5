package local.meeting.nativecheck

/** What a media failure affects: the whole room, one capture, playback, or nothing known. */
enum class MediaFailureScope {
    ROOM,
    MICROPHONE,
    PLAYBACK,
    SCREEN,
    UNSAFE_CAPTURE_STOP,
    UNKNOWN,
}

/**
 * Maps a media error code (the SDK's codes and the app's own -80001 microphone service and
 * -80002 playback service / join timeout) to the scope it affects.
 */
internal object MeetingFailurePolicy {
    fun scope(code: Int): MediaFailureScope = when (code) {
        // Microphone start failed, not authorized, parameters refused, occupied; service stopped.
        -1302, -1317, -1318, -1319, -80001 -> MediaFailureScope.MICROPHONE
        // Microphone stop failed: capture may still run.
        -1320 -> MediaFailureScope.UNSAFE_CAPTURE_STOP
        // Speaker start, parameters or stop failed.
        -1321, -1322, -1323 -> MediaFailureScope.PLAYBACK
        // Screen capture start failed, unsupported, stopped by the system; no share privilege;
        // another member is sharing.
        -1308, -1309, -7001, -102015, -102016 -> MediaFailureScope.SCREEN
        // Disconnected, room entry and server authorization failures; playback service stopped
        // or join timed out.
        -8, -80002, in -3399..-3301, in -100099..-100001 -> MediaFailureScope.ROOM
        else -> MediaFailureScope.UNKNOWN
    }
}

/** The first media failure of a meeting: its code, the phase it came in and the SDK's message. */
data class MediaFailureRecord(
    val code: Int,
    val phase: String,
    val detail: String,
) {
    companion object {
        /** The message is kept without control characters and cut to 256 characters; none gives "". */
        fun create(code: Int, phase: String, message: String?): MediaFailureRecord =
            MediaFailureRecord(
                code,
                phase,
                message.orEmpty().filterNot { it.isISOControl() }.trim().take(256),
            )
    }
}
