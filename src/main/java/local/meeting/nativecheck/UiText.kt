/*
 * Shared Compose pieces for the screens' text, tinted icons and field surfaces, all drawn in the
 * Ui palette. Label fixes the font family from StitchTypography and derives line height and
 * overflow from its arguments.
 */
package local.meeting.nativecheck

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object StitchTypography {
    /**
     * Every Label uses this family, so changing it restyles all text drawn through Label.
     */
    val body: FontFamily = FontFamily.SansSerif
}

/** The one text helper of the screens: size and line height in sp, bold or an explicit weight. */
@Composable
fun Label(
    text: String,
    modifier: Modifier = Modifier,
    size: Int = 14,
    lineHeight: Int? = null,
    color: Color = Ui.ink,
    bold: Boolean = false,
    weight: FontWeight? = null,
    align: TextAlign? = null,
    maxLines: Int = Int.MAX_VALUE,
) {
    // weight overrides bold. Without lineHeight it is size × 1.4 truncated, so 14 gives 19 sp and
    // 12 gives 16 sp. Text is ellipsized only when maxLines is limited; otherwise it is clipped.
    Text(
        text,
        modifier,
        color = color,
        fontSize = size.sp,
        fontWeight = weight ?: if (bold) FontWeight.SemiBold else FontWeight.Normal,
        fontFamily = StitchTypography.body,
        lineHeight = (lineHeight ?: (size * 1.4f).toInt()).sp,
        textAlign = align,
        maxLines = maxLines,
        overflow = if (maxLines == Int.MAX_VALUE) TextOverflow.Clip else TextOverflow.Ellipsis,
    )
}

/** Draws a drawable resource in one tint. */
@Composable
fun StitchAsset(@DrawableRes res: Int, modifier: Modifier = Modifier, tint: Color = Ui.blue) {
    // The null content description leaves the image out of accessibility, so it suits decorative
    // icons.
    Image(painterResource(res), null, modifier, colorFilter = ColorFilter.tint(tint))
}

/** The rounded surface of a text field: blue border when focused, grey fill when disabled. */
fun Modifier.nativeFieldSurface(focused: Boolean, enabled: Boolean = true): Modifier {
    val shape = RoundedCornerShape(10.dp)
    // A focused but disabled field gets the grey fill and the thin line border, since focus counts
    // only when enabled.
    return background(if (enabled) Ui.surface else Ui.disabled, shape)
        .border(if (focused && enabled) 2.dp else 1.dp, if (focused && enabled) Ui.blue else Ui.line, shape)
}
