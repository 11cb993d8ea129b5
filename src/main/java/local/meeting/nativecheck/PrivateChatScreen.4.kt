package local.meeting.nativecheck

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Chat action button; a fixed width drops the horizontal padding.
@Composable
private fun ChatAction(
    text: String,
    tag: String,
    enabled: Boolean,
    action: () -> Unit,
    filled: Boolean = false,
    minHeight: Int = 48,
    horizontalPadding: Int = 16,
    textSize: Int = 14,
    icon: String? = null,
    width: Int? = null
) {
    // Order matters: clip comes before background and clickable so the fill and ripple follow the
    // rounded corners, and padding comes after clickable so the padded area is still tappable.
    // Height never drops below 48dp, even if minHeight is smaller.
    Box(
        Modifier
            .then(if (width != null) Modifier.width(width.dp) else Modifier)
            .heightIn(min = minHeight.coerceAtLeast(48).dp)
            .testTag(tag)
            .clip(RoundedCornerShape(12.dp))
            .background(if (filled) (if (enabled) Ui.blue else Ui.disabled) else Color.Transparent)
            .clickable(enabled = enabled, role = Role.Button, onClick = action)
            .padding(horizontal = if (width != null) 0.dp else horizontalPadding.dp),
        contentAlignment = Alignment.Center
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // No icon when null; "history" selects one drawable and any other value selects the
            // other.
            icon?.let {
                StitchAsset(
                    if (it == "history") R.drawable.stitch_17_3 else R.drawable.stitch_17_4,
                    Modifier.size(14.dp),
                    if (enabled) Ui.blue else Ui.sub
                )
            }
            // Disabled ink takes precedence over filled, so a disabled filled button never shows
            // white text.
            Label(text, size = textSize, lineHeight = 20, color = if (!enabled) Ui.disabledInk else if (filled) Color.White else if (enabled) Ui.blue else Ui.sub, weight = FontWeight.Medium)
        }
    }
}

@Composable
private fun ChatAvatar(own: Boolean) {
    // Padding precedes size, so the 32dp circle sits 2dp lower rather than shrinking.
    Box(Modifier.padding(top = 2.dp).size(32.dp).clip(CircleShape).background(Ui.tint).border(1.dp, Ui.line, CircleShape), contentAlignment = Alignment.Center) {
        UiIcon("person", Ui.blue, Modifier.size(16.dp))
    }
}
