/*
 * Opaque ARGB colors used as a shared palette by the Compose UI.
 */
package local.meeting.nativecheck

import androidx.compose.ui.graphics.Color

internal object Ui {
    val blue: Color = Color(0xff1d5ce5); val bg: Color = Color(0xfff4f6fa)
    val surface: Color = Color.White; val ink: Color = Color(0xff16213a)
    val sub: Color = Color(0xff5f6b80); val line: Color = Color(0xffe1e6ef)
    val tint: Color = Color(0xffedf3ff); val red: Color = Color(0xffc63242)
    val disabled: Color = Color(0xffe8edf5); val disabledInk: Color = Color(0xff68758b)
    val success: Color = Color(0xff18784e); val room: Color = Color(0xffe9eef6)
}
