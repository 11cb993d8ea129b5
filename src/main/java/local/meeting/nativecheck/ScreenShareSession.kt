package local.meeting.nativecheck

/** The local screen share as the room shows it. */
enum class ShareState { OFF, CONSENT_PENDING, ACTIVE, PAUSED, RECONNECTING, STOPPING, STOP_UNKNOWN }

/** What the screen capture reports. */
enum class ShareEvent { STARTED, PAUSED, RESUMED, STOPPED }

/**
 * State of the local screen share. Each attempt gets a token from [begin]; events of an older
 * attempt are refused. A share that runs while the connection is lost shows RECONNECTING.
 */
internal class ScreenShareSession {
    var state = ShareState.OFF
        private set
    private var issued = 0L
    private var current: Long? = null
    private var connected = true

    private fun running() = if (connected) ShareState.ACTIVE else ShareState.RECONNECTING

    /** Starts an attempt waiting for the system's consent; null unless the share is off. */
    fun begin(): Long? {
        if (state != ShareState.OFF) return null
        state = ShareState.CONSENT_PENDING
        return (++issued).also { current = it }
    }

    /** Applies an event of the attempt [token]; false if it is stale or does not fit the state. */
    fun accept(token: Long, event: ShareEvent): Boolean {
        if (token != current) return false
        state = when {
            event == ShareEvent.STOPPED -> ShareState.OFF.also { current = null }
            event == ShareEvent.STARTED && state == ShareState.CONSENT_PENDING -> running()
            event == ShareEvent.PAUSED && state in setOf(ShareState.ACTIVE, ShareState.RECONNECTING) ->
                ShareState.PAUSED
            event == ShareEvent.RESUMED && state == ShareState.PAUSED -> running()
            else -> return false
        }
        return true
    }

    /** Asks the attempt to stop; false if nothing runs or a stop is already under way. */
    fun stop(): Boolean {
        if (state in setOf(ShareState.OFF, ShareState.STOPPING, ShareState.STOP_UNKNOWN)) return false
        state = ShareState.STOPPING
        return true
    }

    /** The stop was not confirmed. */
    fun stopUnconfirmed() {
        if (state == ShareState.STOPPING) state = ShareState.STOP_UNKNOWN
    }

    /** Drops the attempt: later events are refused, and the next room starts connected. */
    fun retire() {
        state = ShareState.OFF
        current = null
        connected = true
    }

    fun connection(connected: Boolean) {
        this.connected = connected
        if (state == ShareState.ACTIVE || state == ShareState.RECONNECTING) state = running()
    }
}
