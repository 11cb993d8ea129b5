package local.meeting.nativecheck

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

private fun readPrivateChatFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writePrivateChatFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

@Composable
private fun LazyItemScope.PrivateChatItemContent(
    header: @Composable () -> Unit,
    initialInvitations: MeetingInvitationsSnapshot?,
    chat: PrivateChatSnapshot,
    loadingColor: Color,
    onReload: () -> Unit,
    records: List<ChatMessage>,
    onInvitation: () -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        header()
        // The invitation entry needs both a snapshot and a selected title.
        initialInvitations?.takeIf { it.selectedTitle != null }?.let { InvitationEntry(it, chat.peerId, onInvitation) }
        // In provider mode nothing is shown while records are loading or failed to load.
        if (chat.providerMode && (chat.loading || chat.loadFailed)) {
            Unit
        } else if (chat.loading) Label("正在加载…", Modifier.testTag("chat_loading"), color = loadingColor) else if (chat.loadFailed) {
            Label("暂时无法加载记录。", Modifier.testTag("chat_load_failed"), color = loadingColor)
            ChatAction("重新加载", "chat_reload", chat.canReloadRecords, onReload)
        } else if (!chat.recordsLoaded) {
            // The verify-the-original hint appears only when a recovered original exists and
            // records cannot be reloaded.
            Label(if (chat.recoveredOriginal && !chat.canReloadRecords) "记录尚未加载，请先核实原消息。" else "记录尚未加载。", Modifier.testTag("chat_not_loaded"), color = loadingColor)
        } else if (records.isEmpty()) {
            // Reached only after records have loaded; a non-empty list adds nothing in this
            // column.
            Label("暂无聊天记录", Modifier.testTag("chat_empty"), color = loadingColor)
        }
    }
}
