package local.meeting.nativecheck

import androidx.compose.ui.graphics.Color

internal object Ui {
    /**
     * Literals are 0xAARRGGBB, and the ff alpha makes each color fully opaque.
     */
    val Blue: Color = Color(0xff1d5ce5); val Bg: Color = Color(0xfff4f6fa)
    val Surface: Color = Color.White; val Ink: Color = Color(0xff16213a)
    val Sub: Color = Color(0xff5f6b80); val Line: Color = Color(0xffe1e6ef)
    val Tint: Color = Color(0xffedf3ff); val Red: Color = Color(0xffc63242)
    val Disabled: Color = Color(0xffe8edf5); val DisabledInk: Color = Color(0xff68758b)
    val Success: Color = Color(0xff18784e); val Room: Color = Color(0xffe9eef6)
    val blue get() = Blue; val bg get() = Bg; val surface get() = Surface; val ink get() = Ink
    val sub get() = Sub; val line get() = Line; val tint get() = Tint; val red get() = Red
    val disabled get() = Disabled; val disabledInk get() = DisabledInk; val success get() = Success; val room get() = Room
}
