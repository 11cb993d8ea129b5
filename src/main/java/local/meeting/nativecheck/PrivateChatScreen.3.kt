package local.meeting.nativecheck

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

// The chat bubble: its text, an avatar beside it on the matching side, and the styling
// that depends on whether the message is the user's own.
@Composable
private fun ChatBubble(text: String, own: Boolean, peer: String, tag: String) {
  Box(Modifier.fillMaxWidth()) {
    Row(
      modifier = Modifier.fillMaxWidth(0.85f).align(if (own) Alignment.TopEnd else Alignment.TopStart),
      horizontalArrangement = if (own) Arrangement.End else Arrangement.Start,
      verticalAlignment = Alignment.Top
    ) {
      if (!own) { ChatAvatar(own = false); Spacer(Modifier.width(10.dp)) }
      // A weight without fill lets short messages shrink to their text while long ones wrap at
      // 280dp, so the avatar is never pushed out of the row.
      Column(
        modifier = Modifier.widthIn(max = 280.dp).weight(1f, fill = false),
        horizontalAlignment = if (own) Alignment.End else Alignment.Start
      ) {
        Label(
          if (own) "我" else peer,
          Modifier.padding(start = if (own) 0.dp else 4.dp, end = if (own) 4.dp else 0.dp, bottom = 4.dp),
          size = 12, lineHeight = 18, color = Ui.sub
        )
        // The 6dp corner is the top corner next to the avatar; the rest are 16dp.
        val bubbleShape = RoundedCornerShape(
          topStart = if (own) 16.dp else 6.dp, topEnd = if (own) 6.dp else 16.dp,
          bottomStart = 16.dp, bottomEnd = 16.dp
        )
        // Clip comes before background so the fill follows the rounded shape, and padding comes
        // last so the text sits inside the border. Merged semantics let a test find the bubble's
        // text through the tag.
        Box(
          Modifier
            .testTag(tag)
            .semantics(mergeDescendants = true) {}
            .clip(bubbleShape)
            .background(if (own) Ui.blue else Ui.surface)
            .border(1.dp, if (own) Ui.blue else Ui.line, bubbleShape)
            .padding(horizontal = 15.dp, vertical = 11.dp)
        ) {
          Label(text, size = 15, lineHeight = 24, color = if (own) Color.White else Ui.ink)
        }
      }
      if (own) { Spacer(Modifier.width(10.dp)); ChatAvatar(own = true) }
    }
  }
}
