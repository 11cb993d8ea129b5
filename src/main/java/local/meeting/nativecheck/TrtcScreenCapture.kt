/*
 * Runs the local screen share and forwards its capture events to the start caller. Started, paused
 * and resumed arrive with a null code, and stopped arrives with the SDK reason. Each start
 * registers one listener. While a requested stop is pending, events other than stopped are
 * suppressed. roomExited drops the listener without a stopped event.
 */
package local.meeting.nativecheck

import com.tencent.trtc.TRTCCloudListener

/** The TRTC calls that the local screen share makes. */
internal interface ScreenCaptureSdkPort {
    fun start()
    fun stop()
    fun addListener(listener: TRTCCloudListener)
    fun removeListener(listener: TRTCCloudListener)
}

internal class TrtcScreenCapture(private val sdk: ScreenCaptureSdkPort) {
    private var listener: TRTCCloudListener? = null
    private var stopping = false

    fun start(events: (ShareEvent, Int?) -> Unit) {
        // A second start throws until the stopped callback or roomExited clears the listener.
        check(listener == null)
        stopping = false
        val callback = object : TRTCCloudListener() {
            private fun emit(event: ShareEvent) {
                if (listener === this && !stopping) events(event, null)
            }

            override fun onScreenCaptureStarted() = emit(ShareEvent.STARTED)
            override fun onScreenCapturePaused() = emit(ShareEvent.PAUSED)
            override fun onScreenCaptureResumed() = emit(ShareEvent.RESUMED)

            override fun onScreenCaptureStopped(reason: Int) {
                // State is reset before removal, so stopped is delivered once, even if
                // removeListener throws.
                if (listener !== this) return
                listener = null; stopping = false
                try { sdk.removeListener(this) } finally {
                    events(ShareEvent.STOPPED, reason)
                }
            }
        }
        listener = callback
        sdk.addListener(callback)
        sdk.start()
    }

    fun stop() {
        // Does nothing when idle or when a stop is already pending.
        if (listener == null || stopping) return
        stopping = true
        sdk.stop()
    }

    /**
     * The old listener no longer matches, so its later callbacks are ignored.
     */
    fun roomExited() {
        val callback = listener
        listener = null
        stopping = false
        if (callback != null) sdk.removeListener(callback)
    }
}
