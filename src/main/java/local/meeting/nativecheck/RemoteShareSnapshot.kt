package local.meeting.nativecheck

/**
 * Remote screen shares in the room: the users offering one (under roster [revision]), the one
 * watched, its status (IDLE, RECEIVING, PLAYING, STOP_UNKNOWN, DISCONNECTED, NOT_CONFIGURED) and
 * its frame size once known.
 */
data class RemoteShareSnapshot(
    val offers: List<String> = emptyList(),
    val selected: String? = null,
    val status: String = "IDLE",
    val width: Int = 0,
    val height: Int = 0,
    val revision: Long = 0L,
)
