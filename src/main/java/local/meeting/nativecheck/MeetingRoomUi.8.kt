package local.meeting.nativecheck

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Leave sheet body: a dimmed scrim that dismisses on tap, and a bottom-aligned
// scrollable panel with a drag handle, the title and the caller's content.
@Composable
private fun RoomLeaveSheetContent(
    onDismiss: () -> Unit,
    title: String,
    content: @Composable ColumnScope.() -> Unit,
) {
    UiDialogDim(0f)
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.BottomCenter,
    ) {
        // Drawn before the panel so the panel sits on top; only taps outside the panel reach this
        // scrim.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xFF0F172A).copy(alpha = 0.45f))
                .clickable(onClick = onDismiss),
        )
        // Order matters: clip before background rounds the fill, the nav-bar inset sits outside
        // the scroll, and padding after verticalScroll scrolls with the content. Content taller
        // than 720dp scrolls.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 720.dp)
                .clip(RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp))
                .background(Ui.surface)
                .navigationBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 20.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // align overrides the column's Start alignment so the handle stays centered.
            Box(
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .width(36.dp)
                    .height(4.dp)
                    .clip(CircleShape)
                    .background(Color(0xFFE0E3E8)),
            )

            // The 8dp top padding adds to the 8dp spacing, giving a 16dp gap below the handle.
            Label(
                title,
                Modifier.padding(top = 8.dp),
                22,
                30,
                fontWeight = FontWeight.SemiBold,
            )
            // Runs in the column's scope, so the caller's items also get the 8dp spacing.
            content()
        }
    }
}

/**
 * Writing snapshot state recomposes every composable that reads it.
 */
private fun setRoomScreenIntStateFirst(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setRoomScreenIntStateSecond(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setRoomScreenIntStateThird(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setRoomScreenTextStateSecond(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setRoomScreenTextState(state: MutableState<String>, value: String) {
    state.value = value
}
