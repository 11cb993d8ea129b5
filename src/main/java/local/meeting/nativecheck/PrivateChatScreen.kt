/*
 * Renders the one-to-one chat screen as a stateless Compose function of a PrivateChatSnapshot.
 * Every label, enabled flag and placeholder is derived from snapshot fields, and user actions
 * leave only through the callback parameters. PrivateChatScreen stacks a top bar, provider-mode
 * banners and a paging row, a ChatTimeline of local then provider rows, phase and failure notices,
 * and a draft field with a send button. PrivateChatItemContent fills the timeline's header item
 * with invitation and load-state text. ChatBubble draws each message row, and ChatAction is the
 * shared text button. One derived flag, sendingLocked, gates both the draft field and the send
 * button.
 */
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
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.layout.widthIn

/**
 * startAtLatest and resetKey are passed straight to ChatTimeline. invitationContent defaults to an
 * empty composable, so callers without invitations get only the load-state header.
 */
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
    // Sending is locked in any of these cases: provider mode with the provider not ready or
    // sending disabled, failed storage, a pending original message (non-null originalId), or the
    // PREPARING phase. For example, provider mode, ready, sending enabled, no storage failure,
    // phase READY and originalId "x" gives true. The same state with originalId null gives false.
    // Outside provider mode the provider flags are ignored.
    val sendingLocked = (snapshot.providerMode &&
        (!snapshot.providerReady || !snapshot.providerSendingEnabled)) ||
        snapshot.storageFailed ||
        snapshot.originalId != null ||
        snapshot.phase == PrivateChatPhase.PREPARING
    // windowInsetsPadding consumes the safe-drawing insets before imePadding runs, so the keyboard
    // adds only the height not already padded and the composer stays above it.
    Column(
        Modifier.fillMaxSize().background(Ui.bg).windowInsetsPadding(WindowInsets.safeDrawing).imePadding()
    ) {
        Row(
            Modifier.fillMaxWidth().background(Ui.surface).heightIn(min = 64.dp)
                .padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically
        ) {
            // The 48dp box gives the back arrow a full touch target. Clipping before clickable
            // keeps the ripple circular.
            Box(Modifier.size(48.dp).testTag("chat_back").clip(CircleShape)
                .clickable(role = Role.Button, onClick = onBack)
                .semantics { contentDescription = "返回" },
                contentAlignment = Alignment.Center) {
                UiIcon("back", ink, Modifier.size(24.dp))
            }
            // weight(1f) lets the title take all width between the back button and the trailing
            // spacer.
            Column(Modifier.weight(1f).padding(start = 8.dp).testTag("chat_title")) {
                // peerId is nullable and shows as an empty label when null. The heading semantics
                // let screen readers jump to the contact name.
                Label(snapshot.peerId.orEmpty(), Modifier.testTag("chat_peer").semantics { heading() }, 18, 26, bold = true)
                Label("一对一聊天", Modifier.padding(top = 2.dp), 12, 18, sub)
            }
            // The spacer mirrors the 48dp back button on the right edge of the bar.
            Spacer(Modifier.width(48.dp))
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(Ui.line))
        // This banner and the read-only one below are independent. A provider that is neither
        // ready nor sending-enabled shows both.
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
        // This note is not tied to providerMode; it appears whenever providerFirstTest is set. Its
        // wording depends only on providerSendingEnabled.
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
        // Provider mode puts paging in this fixed row. Local mode puts it in the timeline footer
        // instead. Both use the tags chat_next and chat_refresh, but the two modes never render
        // together.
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
                    action = onNext, minHeight = 48, horizontalPadding = 8,
                    textSize = 12, icon = "history")
                Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                    Label(
                        if (snapshot.providerOlderPage) "正在查看更早记录" else "仅展示当前可用的聊天记录",
                        Modifier.testTag("chat_page_label"),
                        11,
                        16,
                        sub,
                    )
                }
                // The label is picked top-down, so loading outranks a missing connection, which
                // outranks a failed load, which outranks the older-page state. For example,
                // loading with loadFailed also true reads "读取中…". With not ready and loadFailed it
                // reads "重试连接". Every label calls onReload, and the button is disabled while
                // loading or busy.
                ChatAction(
                    when {
                        snapshot.loading -> "读取中…"
                        !snapshot.providerReady -> "重试连接"
                        snapshot.loadFailed -> "重试"
                        snapshot.providerOlderPage -> "返回最近"
                        else -> "刷新"
                    },
                    "chat_refresh",
                    enabled = !snapshot.loading && !snapshot.busy, action = onReload, minHeight = 48,
                    horizontalPadding = 8, textSize = 12, icon = "refresh",
                )
            }
            Box(Modifier.fillMaxWidth().height(1.dp).background(Ui.line.copy(alpha = 0.8f)))
        }
        // This status block appears only in provider mode. PrivateChatItemContent suppresses its
        // own loading and failure text in that mode, so the two never show the same state twice.
        if (snapshot.providerMode && (snapshot.loading || snapshot.loadFailed)) {
            Column(
                Modifier.fillMaxWidth()
                    .testTag("chat_refresh_status")
                    .background(Ui.tint)
                    .padding(horizontal = 16.dp, vertical = 8.dp),
            ) {
                // When recordsLoaded is true during a load, the text says the existing rows stay
                // viewable. A failed load falls through to the retry hint.
                val message = when {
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
        // Local rows come first in the timeline and provider rows follow. This count is the
        // boundary the row lambda uses to tell them apart.
        val localRowCount = snapshot.messages.size
        // Provider rows are sorted ascending by sentAtMs. The sort is recomputed only when the
        // providerMessages list changes. sortedBy is stable, so equal timestamps keep their
        // incoming order.
        val providerRows = remember(snapshot.providerMessages) {
            snapshot.providerMessages.sortedBy { it.metadata.sentAtMs }
        }
        // The "local:" and "provider:" prefixes keep a local messageId and a provider sdkId with
        // the same text from producing the same lazy key. The key order must match the index
        // mapping in the row lambda below.
        val visibleRowKeys = remember(snapshot.messages, providerRows) {
            snapshot.messages.map { "local:${it.messageId}" } +
                providerRows.map { "provider:${it.sdkId}" }
        }
        // Account, contact and mode are bundled into one resetKey value, so a change in any of
        // them changes the key given to the timeline.
        ChatTimeline(
            resetKey = listOf(snapshot.principalId, snapshot.peerId, snapshot.providerMode),
            rowKeys = visibleRowKeys,
            modifier = Modifier.weight(1f).fillMaxWidth(),
            startAtLatest = startAtLatest,
            header = {
                item(key = "chat:header", contentType = "status") {
                    // The header receives the visible row keys so that its empty-state check
                    // counts both local and provider rows.
                    PrivateChatItemContent(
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
                        // Local-mode paging: "下一页" appears only while nextCursor is non-null. The
                        // refresh button is hidden, not disabled, during a load.
                        if (!snapshot.providerMode && snapshot.nextCursor != null) {
                            ChatAction("下一页", "chat_next", enabled = snapshot.canReloadRecords, action = onNext)
                        }
                        if (!snapshot.providerMode && !snapshot.loading) {
                            ChatAction(
                                "刷新记录",
                                "chat_refresh",
                                enabled = snapshot.canReloadRecords,
                                action = onReload,
                            )
                        }
                    }
                }
            },
        ) { index ->
            if (index < localRowCount) {
                // Indexes below localRowCount read local messages, and the rest are offset into
                // providerRows. With 3 local and 2 provider rows, indexes 0–2 are local, 3 is
                // providerRows[0] and 4 is providerRows[1].
                val message = snapshot.messages[index]
                // A row counts as the user's own when its senderId equals principalId. Local
                // bubbles are tagged by sequence number, while provider bubbles use sdkId.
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
        // In provider mode, a recovered original from another sending session gets the mismatch
        // text. That matches the verify button below, which is disabled in that case.
        if (snapshot.recoveredOriginal) Label(if (snapshot.providerMode && !snapshot.providerOriginalMatches) "原消息属于另一发送会话，请返回对应账户和联系人核实。" else "已恢复原消息核实保护，可核实原消息。不会自动重发。", Modifier.testTag("chat_recovered").padding(16.dp), 12, 18, sub)
        // storageFailed also sets sendingLocked, so this notice always appears with the composer
        // disabled.
        if (snapshot.storageFailed) {
            // NOT_VERIFIED history gets its own text. Other failures split on originalId: null
            // means the original cannot be queried, and non-null means new messages are paused but
            // the original can still be verified.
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
        // A card appears for every phase except READY. UNKNOWN gets the highlighted panel with a
        // verify action, and other phases get a single status line.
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
                            kind = "info",
                            color = Color(0xFFD97706),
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
                            // Verifying is blocked while busy. In provider mode it also requires
                            // providerOriginalMatches, so an original from another session cannot
                            // be queried from here. The requested 40dp height is raised to 48dp by
                            // ChatAction.
                            ChatAction("核实原消息", "chat_query", enabled = !snapshot.busy && (!snapshot.providerMode || snapshot.providerOriginalMatches), action = onQuery,
                                minHeight = 40, horizontalPadding = 14, textSize = 13)
                        }
                    }
                } else {
                    // Phases without a case, such as READY, fall to an empty string. READY never
                    // reaches this point because of the check above.
                    val phaseLabel = when (snapshot.phase) {
                        PrivateChatPhase.PREPARING -> "正在准备发送…"
                        PrivateChatPhase.PREPARE_FAILED -> "尚未发送消息，可重试准备或取消。"
                        PrivateChatPhase.UNKNOWN -> "上一条消息发送结果待核实"
                        // Provider mode only confirms the send, not delivery, so its text says so.
                        PrivateChatPhase.SENT -> if (snapshot.providerMode) "已发送 · 送达未确认" else "消息已发送"
                        PrivateChatPhase.EXPIRED_PROOF -> "原消息已确认过期。"
                        PrivateChatPhase.EXPIRED_LOCAL -> "本机内容已清理。"
                        else -> ""
                    }
                    // The test tag comes from the enum name, so SENT becomes "chat_sent" and
                    // EXPIRED_LOCAL becomes "chat_expired_local".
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
                // Cancel is always enabled, so it stays usable during PREPARING even though
                // sendingLocked is true in that phase.
                if (snapshot.phase == PrivateChatPhase.PREPARING || snapshot.phase == PrivateChatPhase.PREPARE_FAILED) ChatAction("取消准备", "chat_cancel_prepare", enabled = true, action = onCancel)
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
            // The field is controlled: it shows snapshot.draft and sends every edit to onEdit, so
            // typed text appears only once the caller supplies a new snapshot. At font scale 1,
            // four 22sp lines plus 24dp of vertical padding come to 112dp, which fits under the
            // 128dp cap.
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
                        // The placeholder is drawn only for an empty draft, beneath the real text
                        // in the same box. It is dimmed to 0.7 alpha while sending is locked, and
                        // its wording changes in the UNKNOWN phase.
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
                        // inner() must be called, or the field draws no text or cursor.
                        inner()
                    }
                },
            )
            // Send needs an unlocked composer and a non-blank draft. PREPARE_FAILED does not lock
            // sending, so the same button becomes "重试准备". The fixed 64dp width makes ChatAction
            // drop its horizontal padding.
            ChatAction(
                if (snapshot.phase == PrivateChatPhase.PREPARE_FAILED) "重试准备" else "发送",
                "chat_send",
                filled = true,
                textSize = 15,
                width = 64,
                enabled = !sendingLocked && snapshot.draft.isNotBlank(),
                action = onSend,
            )
        }
    }
}

/**
 * The caller's header content is drawn first, then an invitation entry, then at most one
 * load-state message.
 */
@Composable
private fun LazyItemScope.PrivateChatItemContent(
    header: @Composable () -> Unit,
    invitations: MeetingInvitationsSnapshot?,
    chat: PrivateChatSnapshot,
    loadingColor: Color,
    onReload: () -> Unit,
    records: List<String>,
    onInvitation: () -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        header()
        // The invitation entry appears only when a snapshot exists and it has a selectedTitle.
        invitations?.takeIf { it.selectedTitle != null }?.let { InvitationEntry(it, chat.peerId, onInvitation) }
        // In provider mode nothing is shown while records are loading or failed to load.
        if (chat.providerMode && (chat.loading || chat.loadFailed)) {
            Unit
        } else if (chat.loading) Label("正在加载…", Modifier.testTag("chat_loading"), color = loadingColor) else if (chat.loadFailed) {
            Label("暂时无法加载记录。", Modifier.testTag("chat_load_failed"), color = loadingColor)
            // The reload button is enabled by canReloadRecords only; unlike the provider row, it
            // ignores busy.
            ChatAction("重新加载", "chat_reload", chat.canReloadRecords, onReload)
        } else if (!chat.recordsLoaded) {
            // A recovered original that blocks reloading gets a hint to verify the original first.
            Label(if (chat.recoveredOriginal && !chat.canReloadRecords) "记录尚未加载，请先核实原消息。" else "记录尚未加载。", Modifier.testTag("chat_not_loaded"), color = loadingColor)
        } else if (records.isEmpty()) {
            // records holds the visible row keys, so empty means neither local nor provider rows
            // exist.
            Label("暂无聊天记录", Modifier.testTag("chat_empty"), color = loadingColor)
        }
    }
}

// The chat bubble: its text, an avatar beside it on the matching side, and the styling
// that depends on whether the message is the user's own.
@Composable
private fun ChatBubble(text: String, own: Boolean, peer: String, tag: String) {
  // The full-width box lets the 85%-wide row align to the end for the user's messages and to the
  // start for the peer's.
  Box(Modifier.fillMaxWidth()) {
    Row(
      modifier = Modifier.fillMaxWidth(0.85f).align(if (own) Alignment.TopEnd else Alignment.TopStart),
      horizontalArrangement = if (own) Arrangement.End else Arrangement.Start,
      verticalAlignment = Alignment.Top
    ) {
      // The avatar goes on the outer side: before the bubble for the peer, and after it for the
      // user.
      if (!own) { ChatAvatar(own = false); Spacer(Modifier.width(10.dp)) }
      // weight with fill=false lets the column shrink to its content, but never beyond 280dp or
      // the width left beside the avatar.
      Column(
        modifier = Modifier.widthIn(max = 280.dp).weight(1f, fill = false),
        horizontalAlignment = if (own) Alignment.End else Alignment.Start
      ) {
        Label(
          if (own) "我" else peer,
          Modifier.padding(start = if (own) 0.dp else 4.dp, end = if (own) 4.dp else 0.dp, bottom = 4.dp),
          size = 12, lineHeight = 18, color = Ui.sub
        )
        // The small 6dp corner is the top corner nearest the avatar, which gives the bubble its
        // pointed side.
        val bubbleShape = RoundedCornerShape(
          topStart = if (own) 16.dp else 6.dp, topEnd = if (own) 6.dp else 16.dp,
          bottomStart = 16.dp, bottomEnd = 16.dp
        )
        // mergeDescendants makes screen readers treat the bubble and its text as one node under
        // the row's test tag.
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
    // Clipping before clickable keeps the ripple inside the 12dp rounded shape. A filled button
    // switches to the disabled color when not enabled.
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
            // A null icon draws nothing. "history" picks one drawable and any other name picks the
            // other, tinted blue when enabled and sub-grey when not.
            icon?.let {
                StitchAsset(
                    if (it == "history") R.drawable.stitch_17_3 else R.drawable.stitch_17_4,
                    Modifier.size(14.dp),
                    if (enabled) Ui.blue else Ui.sub
                )
            }
            // A disabled button always gets disabled ink. Otherwise, filled buttons get white text
            // and outline buttons get blue.
            Label(text, size = textSize, lineHeight = 20, color = if (!enabled) Ui.disabledInk else if (filled) Color.White else if (enabled) Ui.blue else Ui.sub, weight = FontWeight.Medium)
        }
    }
}

@Composable
private fun ChatAvatar(own: Boolean) {
    // The avatar is a 32dp tinted circle with a 16dp person icon centered in it. The 2dp top
    // padding lines it up with the top-aligned bubble row.
    Box(Modifier.padding(top = 2.dp).size(32.dp).clip(CircleShape).background(Ui.tint).border(1.dp, Ui.line, CircleShape), contentAlignment = Alignment.Center) {
        UiIcon("person", Ui.blue, Modifier.size(16.dp))
    }
}
