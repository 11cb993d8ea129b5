package local.meeting.nativecheck

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.height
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

@Composable
fun MeetingAvatar(size: Int, iconSize: Int, fill: Color = Color(0xFFEBF3FF), ink: Color = Ui.blue, resource: Int = R.drawable.stitch_22_5) {
    // clip comes before background so the fill is circular, and an icon larger than size is cut to
    // the circle.
    Box(
        Modifier
            .size(size.dp)
            .clip(CircleShape)
            .background(fill),
        contentAlignment = Alignment.Center
    ) {
        StitchAsset(resource, Modifier.size(iconSize.dp), ink)
    }
}

@Composable
private fun RoomLeaveSheet(title: String, onClose: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // usePlatformDefaultWidth = false lets the sheet set its own width, and dismissing the dialog
    // calls onClose.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        roomLeaveSheetLambda0(onClose, title, content)
    }
}

@Composable
private fun RoomTool(label: String, icon: String, tag: String, enabled: Boolean, color: Color = Ui.ink, modifier: Modifier = Modifier, iconSize: Int = 20, resource: Int? = null, action: () -> Unit) {
    // clickable comes before padding, so the 4dp vertical padding is part of the touch target, and
    // heightIn keeps that target at least 72dp tall.
    Column(
        modifier
            .heightIn(min = 72.dp)
            .testTag(tag)
            .clickable(enabled, role = Role.Button, onClick = action)
            .padding(vertical = 4.dp),
        Arrangement.spacedBy(4.dp),
        Alignment.CenterHorizontally
    ) {
        // The rounded tint shows only for an enabled tool whose color equals Ui.blue; any other
        // color, or a disabled tool, gets a transparent box.
        Box(
            Modifier
                .width(44.dp)
                .height(36.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(if (enabled && color == Ui.blue) Ui.tint else Color.Transparent),
            contentAlignment = Alignment.Center
        ) {
            // The string icon is used only when resource is null; once a resource is given, icon
            // is ignored.
            if (resource == null) UiIcon(icon, if (enabled) color else Ui.disabledInk, Modifier.size(iconSize.dp)) else {
                StitchAsset(resource, Modifier.size(iconSize.dp), if (enabled) color else Ui.disabledInk)
            }
        }
        Label(label, size = 11, line = 18, color = if (enabled) color else Ui.sub, align = TextAlign.Center)
    }
}
