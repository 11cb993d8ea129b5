package local.meeting.nativecheck

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.PlatformTextStyle

@Composable
fun PrivateChatScreen(
    snapshot: PrivateChatSnapshot, onBack: () -> Unit, onLogout: () -> Unit, onEdit: (String) -> Unit,
    onSend: () -> Unit, onQuery: () -> Unit, onCancel: () -> Unit, onReload: () -> Unit,
    onNext: () -> Unit, invitationContent: @Composable () -> Unit = {},
    invitationSnapshot: MeetingInvitationsSnapshot? = null, onInvite: () -> Unit = {},
    startAtLatest: Boolean = true,
) {
    // onLogout: 不作为独立聊天按钮出现。
    var draftFocused by remember(snapshot.principalId, snapshot.peerId) { mutableStateOf(false) }
    val ink = Ui.ink; val sub = Ui.sub
    // Input and send are locked while the provider is not ready or sending is off (provider mode
    // only), while storage has failed, while an original message id is held, or while preparing.
    // PREPARE_FAILED is not locked, so the send button can retry preparation.
    val sendingLocked = (snapshot.providerMode &&
        (!snapshot.providerReady || !snapshot.providerSendingEnabled)) ||
        snapshot.storageFailed ||
        snapshot.originalId != null ||
        snapshot.phase == PrivateChatPhase.PREPARING
    // safeDrawing already includes the IME inset. Because windowInsetsPadding consumes what it
    // applies, the following imePadding adds only the remaining part.
    Column(
        Modifier.fillMaxSize().background(Ui.bg).windowInsetsPadding(WindowInsets.safeDrawing).imePadding()
    ) {
        Row(
            Modifier.fillMaxWidth().background(Ui.surface).heightIn(min = 64.dp)
                .padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically
        ) {
            Box(Modifier.size(48.dp).testTag("chat_back").clip(CircleShape)
                .clickable(role = Role.Button, onClick = onBack)
                .semantics { contentDescription = "返回" },
                contentAlignment = Alignment.Center) {
                Glyph("back", ink, Modifier.size(24.dp))
            }
            Column(Modifier.weight(1f).padding(start = 8.dp).testTag("chat_title")) {
                // A missing peer id shows as an empty title.
                Label(snapshot.peerId.orEmpty(), Modifier.testTag("chat_peer").semantics { heading() }, 18, 26, bold = true)
                Label("一对一聊天", Modifier.padding(top = 2.dp), 12, 18, sub)
            }
            // This spacer matches the 48 dp back button so the title area has equal space on both
            // sides.
            Spacer(Modifier.width(48.dp))
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(Ui.line))
        if (snapshot.providerMode && !snapshot.providerReady) {
            Label(
                "聊天服务尚未接通，暂时无法收发消息。",
                Modifier.testTag("chat_provider_connection").padding(horizontal = 16.dp),
                12,
                18,
                sub,
            )
        }
        if (snapshot.providerMode && !snapshot.providerSendingEnabled) {
            Label(
                "发送尚未开放；可查看经验证记录并核实原消息。",
                Modifier.testTag("chat_readonly").padding(horizontal = 16.dp),
                12, 18, sub)
        }
        // This notice is not limited to provider mode and shows whenever providerFirstTest is set.
        if (snapshot.providerFirstTest) {
            Label(
                if (snapshot.providerSendingEnabled)
                    "本次首测最多发送一条；发送后请核实双方记录。"
                else
                    "首测发送当前不可用；可查看记录或核实原消息。",
                Modifier.testTag("chat_first_test").padding(horizontal = 16.dp, vertical = 4.dp),
                12, 18, sub)
        }
        if (snapshot.providerMode && snapshot.providerNewMessages) {
            Label(
                "有新消息；刷新可查看最近记录。",
                Modifier.testTag("chat_new_messages").padding(horizontal = 16.dp, vertical = 4.dp),
                12,
                18,
                sub,
            )
        }
        if (snapshot.providerMode) {
            Row(
                Modifier.fillMaxWidth().background(Color.White.copy(alpha = 0.8f))
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Older records can be requested only when an older page exists, reloads are
                // allowed, and nothing is loading or busy.
                ChatAction("更早记录", "chat_next",
                    enabled = snapshot.providerHasOlder && snapshot.canReloadRecords &&
                        !snapshot.loading && !snapshot.busy,
                    onClick = onNext, minHeight = 48, horizontalPadding = 8,
                    textSize = 12, iconName = "history")
                Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                    Label(
                        if (snapshot.providerOlderPage) "正在查看更早记录" else "仅展示当前可用的聊天记录",
                        Modifier.testTag("chat_page_label"),
                        11,
                        16,
                        sub,
                    )
                }
                // The first matching case wins. Loading beats everything, and an unready provider
                // shows "重试连接" even when loadFailed is also set.
                ChatAction(
                    when {
                        snapshot.loading -> "读取中…"
                        !snapshot.providerReady -> "重试连接"
                        snapshot.loadFailed -> "重试"
                        snapshot.providerOlderPage -> "返回最近"
                        else -> "刷新"
                    },
                    "chat_refresh",
                    enabled = !snapshot.loading && !snapshot.busy, onClick = onReload, minHeight = 48,
                    horizontalPadding = 8, textSize = 12, iconName = "refresh",
                )
            }
            Box(Modifier.fillMaxWidth().height(1.dp).background(Ui.line.copy(alpha = 0.8f)))
        }
        if (snapshot.providerMode && (snapshot.loading || snapshot.loadFailed)) {
            Column(
                Modifier.fillMaxWidth()
                    .testTag("chat_refresh_status")
                    .background(Ui.tint)
                    .padding(horizontal = 16.dp, vertical = 8.dp),
            ) {
                val message = when {
                    // While a reload runs over already loaded records, this text says they stay
                    // readable instead of showing the plain loading text.
                    snapshot.loading && snapshot.recordsLoaded -> "正在读取记录，已有内容仍可查看。"
                    snapshot.loading -> "正在加载聊天记录…"
                    else -> "记录读取失败，请点“重试”重新加载。"
                }
                Label(
                    message,
                    Modifier.testTag(if (snapshot.loading) "chat_loading" else "chat_load_failed")
                        .semantics { liveRegion = LiveRegionMode.Polite },
                    13,
                    20,
                    Ui.ink,
                )
            }
        }
        val localRowCount = snapshot.messages.size
        // Provider messages are ordered by send time. sortedBy is stable, so equal timestamps keep
        // their incoming order.
        val providerRows = remember(snapshot.providerMessages) {
            snapshot.providerMessages.sortedBy { it.metadata.sentAtMs }
        }
        // The "local:" and "provider:" prefixes keep the two id spaces apart, so an equal
        // messageId and sdkId still give different row keys.
        val visibleRowKeys = remember(snapshot.messages, providerRows) {
            snapshot.messages.map { "local:${it.messageId}" } +
                providerRows.map { "provider:${it.sdkId}" }
        }
        // The timeline resets when the account, the contact or provider mode changes.
        ChatTimeline(
            resetKey = listOf(snapshot.principalId, snapshot.peerId, snapshot.providerMode),
            rowKeys = visibleRowKeys,
            modifier = Modifier.weight(1f).fillMaxWidth(),
            startAtLatest = startAtLatest,
            header = {
                item(key = "chat:header", contentType = "status") {
                    PrivateChatHeader(
                        invitationContent,
                        invitationSnapshot,
                        snapshot,
                        sub,
                        onReload,
                        visibleRowKeys,
                        onInvite,
                    )
                }
            },
            footer = {
                item(key = "chat:actions", contentType = "actions") {
                    Column {
                        // Paging and refresh for non-provider mode live in the list footer, while
                        // provider mode uses the toolbar above. Refresh is hidden while loading.
                        if (!snapshot.providerMode && snapshot.nextCursor != null) {
                            ChatAction("下一页", "chat_next", enabled = snapshot.canReloadRecords, onClick = onNext)
                        }
                        if (!snapshot.providerMode && !snapshot.loading) {
                            ChatAction(
                                "刷新记录",
                                "chat_refresh",
                                enabled = snapshot.canReloadRecords,
                                onClick = onReload,
                            )
                        }
                    }
                }
            },
        ) { index ->
            if (index < localRowCount) {
                val message = snapshot.messages[index]
                ChatBubble(
                    message.exactText,
                    message.senderId == snapshot.principalId,
                    snapshot.peerId.orEmpty(),
                    "chat_message_${message.sequence}",
                )
            } else {
                val message = providerRows[index - localRowCount]
                ChatBubble(
                    message.exactText,
                    message.senderId == snapshot.principalId,
                    snapshot.peerId.orEmpty(),
                    "chat_provider_message_${message.sdkId}",
                )
            }
        }
        // In provider mode, an original from another session points the user back to that account
        // and contact instead of offering verification here.
        if (snapshot.recoveredOriginal) Label(if (snapshot.providerMode && !snapshot.providerOriginalMatches) "原消息属于另一发送会话，请返回对应账户和联系人核实。" else "已恢复原消息核实保护，可核实原消息。不会自动重发。", Modifier.testTag("chat_recovered").padding(16.dp), 12, 18, sub)
        if (snapshot.storageFailed) {
            // An unverified history takes precedence. Otherwise the text depends on whether an
            // original id is held: without one there is nothing to query.
            val failureMessage = when (snapshot.historyFailure) {
                ChatHistoryFailure.NOT_VERIFIED ->
                    "原发送历史尚未核实，发送保持禁用。请先核实此前发送记录；重新登录或空目录不能确认首次使用。不要提供正文或登录凭据。"
                else -> when {
                    snapshot.originalId == null ->
                        "保护记录无法读取，无法查询原消息。请联系应用管理员，仅提供“私聊保护记录无法读取”状态标识，勿提供正文或登录凭据；先核实原发送，勿重复提交。重新登录不保证修复。"
                    else ->
                        "保护记录存储失败，已暂停新消息。可核实原消息；仍失败请联系应用管理员，仅提供“私聊保护存储失败”状态标识，勿提供正文或登录凭据。先核实原发送，勿重复提交。"
                }
            }
            Label(failureMessage,
                Modifier.testTag("chat_storage_failed").padding(16.dp).semantics { liveRegion = LiveRegionMode.Polite }, 12, 18, sub)
        }
        // Every phase other than READY shows this panel. UNKNOWN gets the highlighted layout with
        // a query action, and the other phases show a status line.
        if (snapshot.phase != PrivateChatPhase.READY) {
            val unknown = snapshot.phase == PrivateChatPhase.UNKNOWN
            Column(
                Modifier
                    .fillMaxWidth().padding(start = 16.dp, end = 16.dp, bottom = 8.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(if (unknown) Color(0xFFFFF7E8) else Color.White)
                    .border(1.dp, if (unknown) Color(0xFFFFE8C2) else Ui.line, RoundedCornerShape(10.dp))
                    .padding(13.dp),
            ) {
                if (unknown) {
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        UiIcon(
                            name = "info",
                            tint = Color(0xFFD97706),
                            modifier = Modifier.align(Alignment.Top).padding(top = 2.dp).size(16.dp),
                        )
                        Column(Modifier.weight(1f)) {
                            Label(
                                "上一条消息发送结果待核实",
                                Modifier.testTag("chat_unknown")
                                    .semantics { liveRegion = LiveRegionMode.Polite },
                                14,
                                18,
                                Ui.ink,
                                false,
                                FontWeight.Medium,
                            )
                            Label("请先查询结果，避免重复发送。", Modifier.padding(top = 2.dp), 12, 18, sub)
                        }
                        Box(
                            Modifier.clip(RoundedCornerShape(8.dp)).background(Ui.surface)
                                .border(1.dp, Ui.line, RoundedCornerShape(8.dp)),
                        ) {
                            // Querying is blocked while busy and, in provider mode, unless the
                            // original belongs to the current session.
                            ChatAction("核实原消息", "chat_query", enabled = !snapshot.busy && (!snapshot.providerMode || snapshot.providerOriginalMatches), onClick = onQuery,
                                minHeight = 40, horizontalPadding = 14, textSize = 13)
                        }
                    }
                } else {
                    val phaseLabel = when (snapshot.phase) {
                        PrivateChatPhase.PREPARING -> "正在准备发送…"
                        PrivateChatPhase.PREPARE_FAILED -> "尚未发送消息，可重试准备或取消。"
                        PrivateChatPhase.UNKNOWN -> "上一条消息发送结果待核实"
                        PrivateChatPhase.SENT -> if (snapshot.providerMode) "已发送 · 送达未确认" else "消息已发送"
                        PrivateChatPhase.EXPIRED_PROOF -> "原消息已确认过期。"
                        PrivateChatPhase.EXPIRED_LOCAL -> "本机内容已清理。"
                        else -> ""
                    }
                    Label(
                        phaseLabel,
                        Modifier
                            .testTag("chat_${snapshot.phase.name.lowercase()}")
                            .semantics { liveRegion = LiveRegionMode.Polite },
                        12,
                        18,
                        sub,
                    )
                }
                // Cancel stays enabled regardless of busy, so a stuck preparation can always be
                // abandoned.
                if (snapshot.phase == PrivateChatPhase.PREPARING || snapshot.phase == PrivateChatPhase.PREPARE_FAILED) ChatAction("取消准备", "chat_cancel_prepare", enabled = true, onClick = onCancel)
            }
        }
        if (snapshot.invalidInput) Label("请输入有效的纯文本消息。",
            Modifier.testTag("chat_validation").padding(horizontal = 16.dp), 12, 18, sub)
        Box(Modifier.fillMaxWidth().height(1.dp).background(Ui.line))
        Row(
            Modifier.fillMaxWidth().background(Ui.surface)
                .padding(start = 12.dp, end = 12.dp, top = 10.dp, bottom = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Four 22 sp lines plus 24 dp vertical padding come to about 112 at default font
            // scale, which fits inside the 48 to 128 dp height range.
            BasicTextField(
                value = snapshot.draft,
                onValueChange = onEdit,
                modifier = Modifier.weight(1f).heightIn(min = 48.dp, max = 128.dp)
                    .testTag("chat_draft")
                    .onFocusChanged { draftFocused = it.isFocused }
                    .nativeFieldSurface(draftFocused, !sendingLocked)
                    .padding(horizontal = 14.dp, vertical = 12.dp)
                    .semantics { contentDescription = "消息内容" },
                enabled = !sendingLocked,
                textStyle = TextStyle(
                    color = ink,
                    fontSize = 15.sp,
                    fontFamily = StitchTypography.body,
                    lineHeight = 22.sp,
                    platformStyle = PlatformTextStyle(includeFontPadding = false),
                ),
                maxLines = 4,
                decorationBox = { inner ->
                    Box(contentAlignment = Alignment.TopStart) {
                        // The hint shows only for an empty draft, and it is drawn before inner()
                        // so typed text sits on top of it.
                        if (snapshot.draft.isEmpty()) BasicText(
                            if (snapshot.phase == PrivateChatPhase.UNKNOWN) "上一条发送待核实，暂不可输入…" else "输入消息…",
                            style = TextStyle(
                        color = sub.copy(alpha = if (sendingLocked) 0.7f else 1f),
                                fontSize = 15.sp,
                                fontFamily = StitchTypography.body,
                                lineHeight = 22.sp,
                                platformStyle = PlatformTextStyle(includeFontPadding = false),
                            ),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        inner()
                    }
                },
            )
            // A blank or whitespace-only draft can never be sent. In PREPARE_FAILED the same
            // button retries preparation.
            ChatAction(
                if (snapshot.phase == PrivateChatPhase.PREPARE_FAILED) "重试准备" else "发送",
                "chat_send",
                primary = true,
                textSize = 15,
                minWidth = 64,
                enabled = !sendingLocked && snapshot.draft.isNotBlank(),
                onClick = onSend,
            )
        }
    }
}
