package local.meeting.nativecheck

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.tencent.rtmp.ui.TXCloudVideoView

/**
 * The one native share view and the two containers it can be shown in: the preview card and the
 * fullscreen dialog. It sits in exactly one of them; zoom applies only while it is fullscreen.
 */
internal class RemoteShareViewHosts(private val video: TXCloudVideoView) {
    private val previewHost = FrameLayout(video.context)
    private val fullscreenHost = FrameLayout(video.context)

    // Each AndroidView factory takes its container afresh, so a container still held by a holder
    // that left composition is detached first.
    val preview: View get() = previewHost.detached()
    val fullscreen: View get() = fullscreenHost.detached()

    init {
        place(previewHost)
    }

    fun showFullscreen(on: Boolean) {
        if (!on) applyZoom(RemoteShareZoom(1f))
        place(if (on) fullscreenHost else previewHost)
    }

    fun applyZoom(zoom: RemoteShareZoom) {
        video.scaleX = zoom.scale
        video.scaleY = zoom.scale
        video.translationX = zoom.offset.x
        video.translationY = zoom.offset.y
    }

    private fun place(host: FrameLayout) {
        if (video.parent === host) return
        (video.parent as? ViewGroup)?.removeView(video)
        host.addView(video, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    private fun FrameLayout.detached(): FrameLayout = apply { (parent as? ViewGroup)?.removeView(this) }
}

/** Makes the enclosing dialog's window fill the screen with the system bars hidden while it shows. */
@Composable
internal fun RemoteShareImmersiveDialog() {
    val window = (LocalView.current.parent as? DialogWindowProvider)?.window
    DisposableEffect(window) {
        val controller = window?.let {
            it.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            WindowCompat.getInsetsController(it, it.decorView)
        }
        controller?.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller?.hide(WindowInsetsCompat.Type.systemBars())
        onDispose { controller?.show(WindowInsetsCompat.Type.systemBars()) }
    }
}
