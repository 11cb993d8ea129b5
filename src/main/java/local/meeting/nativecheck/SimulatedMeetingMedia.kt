package local.meeting.nativecheck

import android.os.Handler
import android.os.Looper
import android.os.SystemClock

/**
 * Media for simulated grants (TrtcMeetingMedia refuses them): a simulated meeting carries no audio
 * or video. Entering and leaving are answered on the main thread, as the SDK answers them; the
 * microphone cannot start, and a screen share attempt ends at once with STOPPED.
 */
internal class SimulatedMeetingMedia : MeetingMedia {
    private val main = Handler(Looper.getMainLooper())
    private var events: MeetingMedia.Events? = null
    private var exiting = false

    override fun enter(grant: MeetingGrant, events: MeetingMedia.Events) {
        check(grant.simulated && this.events == null)
        this.events = events
        val started = SystemClock.elapsedRealtime()
        main.post { if (!exiting) events.entered(maxOf(1L, SystemClock.elapsedRealtime() - started)) }
    }

    override fun exit() {
        val current = events ?: return
        if (exiting) return
        exiting = true
        main.post { current.exited(0) }
    }

    override fun startMicrophone() = throw IllegalStateException("A simulated meeting has no microphone")

    override fun stopMicrophone() {}

    override fun startSharing(events: (ShareEvent, Int?) -> Unit) {
        main.post { events(ShareEvent.STOPPED, null) }
    }

    override fun stopSharing() {}
}
