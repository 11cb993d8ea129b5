package local.meeting.nativecheck

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The chat list: header items, one row per key, footer items. The scroll position starts over when
 * [resetKey] changes; with [startAtLatest] the list moves to its end whenever the last row changes.
 */
@Composable
fun ChatTimeline(
  resetKey: Any,
  rowKeys: List<String>,
  modifier: Modifier,
  startAtLatest: Boolean,
  header: LazyListScope.() -> Unit,
  footer: LazyListScope.() -> Unit,
  row: @Composable (Int) -> Unit,
) {
  val state = remember(resetKey) { LazyListState() }
  LaunchedEffect(state, rowKeys.lastOrNull()) {
    // Past the rows lies the footer; an index beyond the last item settles at the end of the list.
    if (startAtLatest && rowKeys.isNotEmpty()) state.scrollToItem(rowKeys.size + 1)
  }
  LazyColumn(
    modifier,
    state = state,
    contentPadding = PaddingValues(16.dp),
    verticalArrangement = Arrangement.spacedBy(12.dp),
  ) {
    header()
    items(rowKeys.size, key = { rowKeys[it] }, contentType = { "message" }) { row(it) }
    footer()
  }
}
