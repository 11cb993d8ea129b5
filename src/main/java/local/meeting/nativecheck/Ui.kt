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
    @get:JvmName("blueAlias") val blue get() = Blue; @get:JvmName("bgAlias") val bg get() = Bg; @get:JvmName("surfaceAlias") val surface get() = Surface
    @get:JvmName("inkAlias") val ink get() = Ink; @get:JvmName("subAlias") val sub get() = Sub; @get:JvmName("lineAlias") val line get() = Line
    @get:JvmName("tintAlias") val tint get() = Tint; @get:JvmName("redAlias") val red get() = Red; @get:JvmName("disabledAlias") val disabled get() = Disabled
    @get:JvmName("disabledInkAlias") val disabledInk get() = DisabledInk; @get:JvmName("successAlias") val success get() = Success; @get:JvmName("roomAlias") val room get() = Room
}
