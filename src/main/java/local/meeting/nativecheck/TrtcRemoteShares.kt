/*
 * Tracks which remote users are in the room and which of them publish a sub stream, and renders
 * one chosen user's sub stream at a time. setEvents installs an availability listener and must run
 * before start, whose check needs that listener. start adds a second listener that forwards frame
 * sizes and the first frame for the chosen user. Each listener forwards callbacks only while it is
 * still the current one and live() holds. stop, clear and disconnect tear this down and run every
 * step even when one throws.
 */
package local.meeting.nativecheck

import com.tencent.rtmp.ui.TXCloudVideoView
import com.tencent.trtc.TRTCCloudDef
import com.tencent.trtc.TRTCCloudListener

/** The TRTC calls that remote share viewing makes, so they can be routed through one SDK instance. */
internal interface RemoteShareSdkPort {
    fun start(userId: String, streamType: Int, view: TXCloudVideoView)
    fun stop(userId: String, streamType: Int)
    /** Detaches the view from the stream. */
    fun detach(userId: String, streamType: Int)
    fun addListener(listener: TRTCCloudListener)
    fun removeListener(listener: TRTCCloudListener)
}

/** Accepts TRTCCloudListener callbacks only from the active SDK generation. */
internal class TrtcRemoteShares(
    private val sdk: RemoteShareSdkPort,
    private val localUserId: () -> String?,
    private val live: () -> Boolean,
) {
    private var events: MeetingMedia.RemoteShareEvents? = null
    private var listener: TRTCCloudListener? = null
    private var renderListener: TRTCCloudListener? = null
    private var selected: String? = null
    private val peers = mutableSetOf<String>()
    private val available = mutableSetOf<String>()

    /**
     * Valid ids are 1 to 32 letters, digits, underscores or hyphens and differ from the local
     * user; "a b" fails on the space.
     */
    private fun valid(id: String) =
        id.matches(Regex("[A-Za-z0-9_-]{1,32}")) && id != localUserId()

    /**
     * Availability can arrive before the user enters, so an already available sub stream is
     * reported at entry.
     */
    fun peerEntered(id: String) {
        if (!live() || !valid(id)) return
        peers += id
        if (available.contains(id)) events?.available(id, true)
    }

    /**
     * No live() check here, so a departure is recorded even after the session stops being live.
     */
    fun peerLeft(id: String) {
        if (!valid(id)) return
        peers -= id
        available -= id
        events?.userLeft(id)
    }

    fun setEvents(value: MeetingMedia.RemoteShareEvents?) {
        val old = listener
        // State is reset before the SDK calls, so callbacks from the old listener fail the
        // identity check even if a removal throws.
        listener = null; events = null; available.clear()
        val oldRender = renderListener; renderListener = null
        // Every removal runs; the first failure is rethrown with later ones suppressed.
        var failure: Exception? = null
        if (old != null) {
            try { sdk.removeListener(old) } catch (e: Exception) { failure = e }
        }
        if (oldRender != null) {
            try { sdk.removeListener(oldRender) } catch (e: Exception) {
                if (failure == null) failure = e else failure.addSuppressed(e)
            }
        }
        if (failure != null) throw failure
        // Without events or a live session nothing is registered and listener stays null, so start
        // will fail its check.
        if (value == null || !live()) return
        val callback = object : TRTCCloudListener() {
            override fun onUserSubStreamAvailable(userId: String, available: Boolean) {
                // Callbacks from a listener that setEvents has since replaced are dropped here.
                if (listener === this && live() && valid(userId)) {
                    if (available) this@TrtcRemoteShares.available += userId
                    else this@TrtcRemoteShares.available -= userId
                    // Availability is stored for every valid user but reported only for users who
                    // have entered.
                    if (userId in peers) events?.available(userId, available)
                }
            }
        }
        // The listener is marked current before registration, so it already passes the identity
        // check when addListener returns.
        listener = callback; events = value; sdk.addListener(callback)
    }

    fun start(id: String, view: TXCloudVideoView) {
        // Throws IllegalStateException unless the user is present, available and nothing else is
        // selected; stop the current user first.
        check(
            live() && listener != null && valid(id) && id in peers && id in available &&
                selected == null
        )
        selected = id
        val callback = object : TRTCCloudListener() {
            override fun onUserVideoSizeChanged(
                userId: String,
                streamType: Int,
                newWidth: Int,
                newHeight: Int,
            ) {
                // A size such as 0x720 is dropped, as are main-stream events and events for a user
                // who has left or been deselected.
                if (renderListener === this && live() &&
                    streamType == TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_SUB &&
                    userId == id && userId == selected && userId in peers && userId in available &&
                    newWidth > 0 && newHeight > 0
                ) events?.frameSize(userId, newWidth, newHeight)
            }

            // The first frame reports its size first, then signals firstFrame.
            override fun onFirstVideoFrame(userId: String, streamType: Int, width: Int, height: Int) {
                if (renderListener === this && live() &&
                    streamType == TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_SUB && userId == id &&
                    userId == selected && userId in peers && userId in available && width > 0 &&
                    height > 0
                ) { events?.frameSize(userId, width, height); events?.firstFrame(userId) }
            }
        }
        // The render listener is registered before rendering starts, so it can receive the
        // first-frame callback.
        renderListener = callback; sdk.addListener(callback)
        sdk.start(id, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_SUB, view)
    }

    fun stop(id: String) {
        // Stopping a user who is not selected does nothing.
        if (selected != id) return
        selected = null
        val callback = renderListener; renderListener = null
        // Every cleanup step runs; the first failure is rethrown with later ones suppressed.
        var failure: Exception? = null
        if (callback != null) {
            try { sdk.removeListener(callback) } catch (e: Exception) { failure = e }
        }
        try { sdk.stop(id, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_SUB) } catch (e: Exception) {
            if (failure == null) failure = e else failure.addSuppressed(e)
        }
        try { sdk.detach(id, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_SUB) } catch (e: Exception) {
            if (failure == null) failure = e else failure.addSuppressed(e)
        }
        if (failure != null) throw failure
    }

    /**
     * clear also forgets present users; disconnect keeps them.
     */
    fun clear() = retire(clearPeers = true)
    fun disconnect() = retire(clearPeers = false)

    private fun retire(clearPeers: Boolean) {
        val id = selected
        var failure: Exception? = null
        // stop runs even when setEvents throws, and both failures are reported as one exception.
        try { setEvents(null) } catch (e: Exception) { failure = e }
        if (clearPeers) peers.clear()
        available.clear()
        if (id != null) {
            try { stop(id) } catch (e: Exception) {
                if (failure == null) failure = e else failure.addSuppressed(e)
            }
        }
        if (failure != null) throw failure
    }
}
