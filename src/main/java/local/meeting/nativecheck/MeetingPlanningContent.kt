package local.meeting.nativecheck

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Zero is reserved for an instant meeting, so parsePlanTime rejects any text that parses to
 * exactly zero, because it no longer formats back to itself.
 */
private fun formatPlanTime(value: Long) = if (value == 0L) "即刻会议" else SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(Date(value))

// Strict parse: the whole input must be consumed and must format back to the same text.
fun parsePlanTime(value: String): Long? = try {
    // Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling them
    // over.
    val format = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).apply { isLenient = false }
    val position = ParsePosition(0)
    // With a ParsePosition, parse returns null on failure instead of throwing.
    val parsed = format.parse(value, position)?.time
    if (parsed != null && position.index == value.length && formatPlanTime(parsed) == value) parsed else null
} catch (e: Exception) {
    null
}

/**
 * Any status other than the three listed, including unknown ones, shows as ended.
 */
private fun statusText(value: String) = when (value) { "SCHEDULED" -> "预约中"; "ACTIVE" -> "进行中"; "CANCELLED" -> "已取消"; else -> "已结束" }

@Composable
private fun PlanAction(label: String, tag: String, enabled: Boolean = true, action: () -> Unit) {
    Row(Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag(tag).clickable(enabled = enabled, role = Role.Button, onClick = action).padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Label(label, Modifier.weight(1f), 14, 22, color = if (enabled) Ui.blue else Ui.sub)
        Label("›", color = Ui.sub)
    }
}

@Composable
private fun PlanField(label: String, tag: String, value: String, change: (String) -> Unit) {
    Label(label)
    // The label is a separate node, so it is repeated as the field's content description.
    BasicTextField(value, change, Modifier.fillMaxWidth().heightIn(min = 48.dp).background(Color(0xFFEDF1F5)).padding(12.dp).testTag(tag).semantics { contentDescription = label }, singleLine = true)
}
