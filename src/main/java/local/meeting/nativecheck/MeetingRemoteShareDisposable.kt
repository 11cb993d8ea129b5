/*
 * Compose effect cleanup that detaches a remote screen-share video view from the view model.
 */
package local.meeting.nativecheck

import androidx.compose.runtime.DisposableEffectResult
import com.tencent.rtmp.ui.TXCloudVideoView

class MeetingRemoteShareDisposable(
    private val ready: Boolean,
    private val model: MeetingViewModel,
    private val view: TXCloudVideoView,
) : DisposableEffectResult {
    override fun dispose() {
        // When ready was false at creation, dispose does nothing.
        if (ready) model.unbindRemoteShareView(view)
    }
}
