package local.meeting.nativecheck

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize

/**
 * Zoom of the fullscreen share viewer. [scale] is relative to the whole frame fitted into the
 * viewport (1 shows the complete picture), [offset] is the pan in viewport pixels.
 */
internal data class RemoteShareZoom(val scale: Float, val offset: Offset = Offset.Zero) {
    companion object {
        /**
         * The scale the viewer starts and resets at. With [contain] the frame fills the viewport
         * ("已铺满"; the cropped part is reached by dragging), otherwise the whole frame shows at 1.
         * Until the viewport and the frame size are known the scale is 1.
         */
        fun baseScale(viewport: IntSize, image: IntSize, contain: Boolean): Float {
            if (!contain || viewport.width <= 0 || viewport.height <= 0 || image.width <= 0 || image.height <= 0) {
                return 1f
            }
            val widthRatio = viewport.width.toFloat() / image.width
            val heightRatio = viewport.height.toFloat() / image.height
            return maxOf(widthRatio, heightRatio) / minOf(widthRatio, heightRatio)
        }
    }
}
