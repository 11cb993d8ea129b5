package local.meeting.nativecheck

import com.tencent.rtmp.ui.TXCloudVideoView
import org.json.JSONException

/** Media session of a meeting room. */
interface MeetingMedia {
    interface Events {
        fun entered(result: Long)
        fun error(code: Int)
        /** Error with the SDK's message. Default forwards the code to [error]. */
        fun error(code: Int, message: String?) {
            error(code)
        }
        fun exited(reason: Int)
        /** The connection was lost. */
        fun connectionLost() {}
        /** The connection was restored. */
        fun connectionRecovered() {}
        /** Sent/received kbit/s. */
        fun audioTraffic(sentKbps: Int, receivedKbps: Int) {}
        /** Local microphone level. */
        fun audioLevel(level: Int) {}
    }
    fun enter(grant: MeetingGrant, events: Events)
    fun exit()
    /** Reapply a fresh grant. Default reports it as not applied. */
    @Throws(JSONException::class) fun renew(grant: MeetingGrant): Boolean = false
    fun startMicrophone()
    fun stopMicrophone()
    /** Begin presenting the screen; progress is reported through [events]. */
    fun startSharing(events: (ShareEvent, Int?) -> Unit)

    /** Stop presenting. */
    fun stopSharing()

    /** Callbacks for remote screen-share streams. */
    interface RemoteShareEvents {
        fun available(userId: String, available: Boolean)
        fun firstFrame(userId: String)
        /** Size of the remote share's frames. Default no-op. */
        fun frameSize(userId: String, width: Int, height: Int) {}
        fun userLeft(userId: String)
    }
    /** Install the remote-share listener. Default no-op. */
    fun setRemoteShareEvents(events: RemoteShareEvents?) {}
    /** Render a remote user's share into [view]. Not supported by default. */
    fun startRemoteShare(
        userId: String,
        view: TXCloudVideoView,
    ) {
        // Callers must expect this exception unless the implementation overrides remote share
        // rendering.
        throw IllegalStateException("Remote share not supported")
    }
    /** Stop rendering a remote user's share. Default no-op. */
    fun stopRemoteShare(
        userId: String,
    ) {}
}
