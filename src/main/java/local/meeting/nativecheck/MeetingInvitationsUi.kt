/*
 * Renders the meeting-invitation screens: the received-invitation list, the result of the latest
 * invitation attempt, a full-screen detail dialog for one invitation, and a send entry for a
 * chosen peer. MeetingInvitationsContent reads model.snapshot on each recomposition and derives
 * the visible rows and the attempt to show from it. Every user action goes back to the view model
 * through load, nextPage, decide, decideAndContinue, reconcileAndContinue, resetTerminal or
 * retireContinuation. The only local state is detailId, the id of the row open in the dialog,
 * which is cleared whenever that row stops being visible. InvitationEntry stands apart and only
 * needs the snapshot's send permission and a selected peer.
 */
package local.meeting.nativecheck

import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * Fixes radius 9 and text size 16 so each invitation action has the same look; text, tag, enabled
 * flag and click handler are passed to UiButton as given.
 */
@Composable
fun InvitationAction(text: String, tag: String, enabled: Boolean, action: () -> Unit) {
    UiButton(text, tag, enabled, radius = 9, textSize = 16, onClick = action)
}

@Composable
private fun InvitationStatus(state: String) {
    // An unrecognised state takes the same blue as PENDING, while REJECTED, EXPIRED and INVALID
    // share the muted colour.
    val color =
        when (state) {
            "PENDING" -> Ui.blue
            "ACCEPTED" -> Ui.success
            "REJECTED", "EXPIRED", "INVALID" -> Ui.sub
            else -> Ui.blue
        }
    // The pill uses the state colour at 8% alpha as its background, and the 6dp dot below uses it
    // at full strength.
    Row(
        Modifier
            .clip(RoundedCornerShape(4.dp))
            .background(color.copy(alpha = 0.08f))
            .padding(horizontal = 10.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            Modifier
                .size(6.dp)
                .clip(CircleShape)
                .background(color)
        )
        Spacer(Modifier.width(6.dp))
        // Every state not named here, INVALID included, is labelled as invalid, but an
        // unrecognised state still keeps the blue colour chosen above.
        Label(
            when (state) {
                "PENDING" -> "待处理"
                "ACCEPTED" -> "已接受"
                "REJECTED" -> "已拒绝"
                "EXPIRED" -> "已过期"
                else -> "已失效"
            }, size = 12, lineHeight = 18, weight = FontWeight.Medium, color = color
        )
    }
}

@Composable
private fun InvitationSender(sender: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier
                .size(40.dp)
                .clip(CircleShape)
                .background(Ui.tint),
            contentAlignment = Alignment.Center
        ) { UiIcon("person", modifier = Modifier.size(20.dp)) }
        Column(Modifier.padding(start = 14.dp)) {
            Label("邀请人", size = 12, lineHeight = 15, color = Ui.sub)
            // The raw sender id is shown through accountLabel rather than as-is.
            Label(accountLabel(sender), size = 16, lineHeight = 24, weight = FontWeight.Medium)
        }
    }
}

@Composable
fun InvitationEntry(
    snapshot: MeetingInvitationsSnapshot,
    peer: String?,
    action: () -> Unit
) {
    // With no selected meeting the line prompts the user to create or join one instead of naming a
    // target.
    Label(
        snapshot.selectedTitle?.let { "邀请至：$it" } ?: "请先创建或加入会议",
        size = 12,
        lineHeight = 18,
        color = Ui.sub
    )
    InvitationAction(
        "邀请加入会议",
        "invitation_send_${peer ?: "none"}",
        snapshot.canSend && peer != null,
        action
    )
}

@Composable
fun MeetingInvitationsContent(
    model: MeetingInvitationsViewModel,
    receiver: Boolean = false,
    homeLayout: Boolean = false,
    continueMeeting: (String) -> Unit = {}
) {
    val snapshot = model.snapshot
    // 主页接收箱只展示待处理邀请，并隐藏已结束的处理结果。
    val liveAttempt = snapshot.attempt?.takeIf {
        !homeLayout || !receiver || it.phase !in setOf("SENT", "ACCEPTED", "REJECTED", "EXPIRED")
    }
    // Only the home inbox filters. A page of three rows with one PENDING shows one row there and
    // all three elsewhere.
    val rows = if (homeLayout && receiver) snapshot.rows.filter { it.state == "PENDING" }
    else snapshot.rows
    // Keyed on principalId and model, so switching account or view model forgets any open detail.
    var detailId by remember(snapshot.principalId, model) { mutableStateOf<String?>(null) }
    // singleOrNull gives null both when no row matches and when two rows share the id, and either
    // case closes the dialog.
    val selected = rows.singleOrNull { it.invitationId == detailId }
    // Clears detailId once its row is gone, for example after a reload or after a decided
    // invitation drops out of the home inbox's PENDING filter. This keeps a stale id from hiding
    // the inline buttons, which need detailId == null.
    LaunchedEffect(detailId, selected) { if (detailId != null && selected == null) detailId = null }

    // 主页接收箱为空时只显示标题、状态提示与分页入口。
    if (homeLayout && receiver && liveAttempt == null && rows.isEmpty()) {
        Column(
            Modifier
                .fillMaxSize()
                .testTag("invitation_content")
        ) {
            // The header shows its loading description while status is LOADING, and refresh is
            // disabled while the model is busy.
            HomeInvitationHeader(snapshot.status == "LOADING", !snapshot.busy, model::load)
            Box(
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()), Alignment.Center
            ) {
                when (snapshot.status) {
                    "READY" -> UiEmpty(
                        if (snapshot.nextCursor == null) "暂无会议邀请" else "当前页暂无待处理邀请",
                        if (snapshot.nextCursor == null) "你可以创建会议，或输入会议号加入" else "继续加载，查看后续待处理邀请",
                        "invitation",
                        modifier = Modifier.testTag("invitation_empty")
                    )

                    "FAILED" -> Label(
                        "暂时无法读取邀请，请稍后重试。",
                        modifier = Modifier
                            .padding(vertical = 24.dp)
                            .testTag("invitation_failure"),
                        size = 14,
                        lineHeight = 22,
                        color = Ui.sub
                    )

                    else -> Label(
                        "正在读取会议邀请…",
                        modifier = Modifier.padding(vertical = 24.dp),
                        size = 14,
                        lineHeight = 22,
                        color = Ui.sub
                    )
                }
            }
            // Paging is offered only while the snapshot has a cursor, and is blocked while busy.
            if (snapshot.nextCursor != null) InvitationAction(
                "加载更多邀请",
                "invitation_more",
                !snapshot.busy,
                model::nextPage
            )
        }
        // Returning here also skips the detail dialog. That is harmless because rows is empty, so
        // selected is null.
        return
    }

    // On the sender side nothing renders unless there is an attempt. The home layout fills and
    // scrolls, while other layouts draw a padded rounded card.
    if (receiver || liveAttempt != null) Column(
        (
            if (homeLayout) Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            else Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Ui.surface).padding(16.dp)
            ).testTag("invitation_content"),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        liveAttempt?.let { item ->
            val copy = when (item.phase) {
                "SENT" -> "会议邀请已发送"; "PROCESSING" -> "正在处理会议邀请…"
                "ACCEPTED" -> "已接受会议邀请"; "REJECTED" -> "已拒绝会议邀请"
                "EXPIRED" -> "会议邀请已失效"; "DENIED" -> "当前无法处理此邀请"
                "UNKNOWN" -> "会议邀请结果待核实"; else -> "原操作未改变邀请"
            }
            // The test tag follows the phase, for example "invitation_denied" for DENIED.
            Label(copy, bold = true, modifier = Modifier.testTag("invitation_${item.phase.lowercase()}"))
            Label(item.title, size = 14, lineHeight = 20)
            Label("发送者：${accountLabel(item.senderId)} · 接收者：${accountLabel(item.recipientId)}", size = 12, lineHeight = 18, color = Ui.sub)
            if (item.phase == "DENIED") {
                // Send attempts (kind "SEND") get advice about the meeting and contacts, and every
                // other kind is told to refresh and recheck eligibility.
                Label(
                    if (item.kind == "SEND") "邀请未发送。请确认会议仍在进行、对方已添加为联系人，再进入有效会议重新邀请。"
                    else "请刷新邀请，确认会议仍在进行且您仍有入会资格。",
                    size = 13,
                    lineHeight = 21,
                    color = Ui.sub
                )
            }
            // continueMeeting is handed to the model so it can move into the meeting if
            // reconciliation resolves to an accepted invitation.
            if (snapshot.canReconcile) InvitationAction("核实原邀请结果", "invitation_receipt", true) {
                model.reconcileAndContinue(continueMeeting)
            }
            if (snapshot.canReset) InvitationAction("收起处理结果", "invitation_reset", true, model::resetTerminal)
            if (item.phase == "ACCEPTED" && receiver) InvitationAction(
                "重新加入会议",
                "invitation_continue",
                !snapshot.busy
            ) { model.acceptedLocator()?.let(continueMeeting) }
        }
        if (receiver) {
            // The home layout reuses the icon header, while other layouts use a text refresh link
            // with a 48dp minimum touch height.
            if (homeLayout) HomeInvitationHeader(
                snapshot.status == "LOADING",
                !snapshot.busy,
                model::load
            ) else Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Label("收到的会议邀请", Modifier.weight(1f), bold = true)
                Box(
                    Modifier
                        .heightIn(min = 48.dp)
                        .testTag("invitation_refresh")
                        .clickable(role = Role.Button, enabled = !snapshot.busy, onClick = model::load)
                        .padding(12.dp),
                    Alignment.TopStart
                ) { Label(if (snapshot.status == "LOADING") "加载中…" else "刷新", size = 13, color = Ui.blue) }
            }
            // During a reload the existing rows stay visible, and this note marks them as possibly
            // outdated.
            if (snapshot.status == "LOADING" && rows.isNotEmpty()) Label(
                "正在刷新邀请，已有记录仍可查看。",
                size = 13,
                lineHeight = 20,
                color = Ui.sub,
                modifier = Modifier.testTag("invitation_refreshing")
            )
            // On failure with rows still present, the rows are from the previous load. Their
            // decide buttons stay disabled because status is not READY.
            if (snapshot.status == "FAILED") Label(
                if (rows.isEmpty()) "暂时无法读取邀请，请稍后重试。"
                else "刷新失败，当前为上次记录；请刷新后再处理邀请。",
                modifier = Modifier.testTag("invitation_failure")
            )
            // The empty state shows only after a successful load, so LOADING and FAILED with no
            // rows show just the header and messages above.
            if (snapshot.status == "READY" && rows.isEmpty()) UiEmpty(
                "暂无会议邀请",
                "收到邀请后将在这里展示",
                "clock",
                modifier = Modifier.testTag("invitation_empty")
            )
            rows.forEach { invitation ->
                Column(
                    Modifier
                        .fillMaxWidth()
                        .testTag("invitation_row_${invitation.invitationId}")
                        .clickable(role = Role.Button) {
                            // Retiring the model's pending continuation happens before the detail
                            // opens, in the same click.
                            model.retireContinuation()
                            detailId = invitation.invitationId
                        }
                        .padding(vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(
                            Modifier
                                .size(48.dp)
                                .clip(RoundedCornerShape(10.dp))
                                .background(Ui.tint),
                            Alignment.Center
                        ) { UiIcon("invitation") }
                        Column(Modifier
                            .weight(1f)
                            .padding(start = 12.dp)) {
                            Label("邀请你加入会议", size = 12, color = Ui.sub)
                            Label(invitation.title, size = 18, lineHeight = 26, bold = true)
                        }
                    }
                    InvitationStatus(invitation.state)
                    Box(Modifier
                        .fillMaxWidth()
                        .height(1.dp)
                        .background(Ui.line))
                    InvitationSender(invitation.senderId)
                    // Inline decide buttons show only for PENDING rows and only while no detail is
                    // open. The dialog's buttons use the same test tags, so only one set exists at
                    // a time.
                    if (invitation.state == "PENDING" && detailId == null) Row(
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        UiButton(
                            "拒绝邀请",
                            "invitation_reject_${invitation.invitationId}",
                            snapshot.status == "READY" && snapshot.canStartOperation,
                            modifier = Modifier.weight(1f),
                            radius = 9,
                            fill = Ui.line,
                            textColor = Ui.ink
                        ) {
                            // Rejecting passes no continuation, so the user stays on this screen.
                            model.decide(
                                invitation.invitationId,
                                "REJECT"
                            )
                        }
                        UiButton(
                            "接受邀请",
                            "invitation_accept_${invitation.invitationId}",
                            snapshot.status == "READY" && snapshot.canStartOperation,
                            modifier = Modifier.weight(1.4f), radius = 9
                        ) {
                            // Accepting passes continueMeeting so the model can enter the meeting
                            // once the decision succeeds.
                            model.decideAndContinue(
                                invitation.invitationId,
                                "ACCEPT",
                                continueMeeting
                            )
                        }
                    }
                }
            }
            if (snapshot.nextCursor != null) InvitationAction(
                "下一页邀请",
                "invitation_more",
                !snapshot.busy,
                model::nextPage
            )
            Label("接受后重新核验会议资格；麦克风默认关闭。", size = 12, lineHeight = 18, color = Ui.sub)
        }
    }
    // The detail is only for receivers. Dismissing it by back press or outside tap clears
    // detailId, which closes it.
    if (receiver) selected?.let { invitation ->
        Dialog(
            { detailId = null },
            DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
        ) {
            Box(Modifier
                .fillMaxSize()
                .testTag("invitation_detail")) {
                MeetingSetupPage(
                    "会议邀请",
                    { detailId = null },
                    footer = {
                        if (invitation.state == "PENDING") Row(
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            UiButton(
                                "拒绝邀请",
                                "invitation_reject_${invitation.invitationId}",
                                snapshot.status == "READY" && snapshot.canStartOperation,
                                modifier = Modifier.weight(1f),
                                radius = 9,
                                fill = Ui.line,
                                textColor = Ui.ink
                            ) { detailId = null; model.decide(invitation.invitationId, "REJECT") }
                            UiButton(
                                "接受邀请",
                                "invitation_accept_${invitation.invitationId}",
                                snapshot.status == "READY" && snapshot.canStartOperation,
                                modifier = Modifier.weight(1.4f), radius = 9
                            ) {
                                // The dialog closes first for the same reason, then the accept
                                // runs with the continuation.
                                detailId = null
                                model.decideAndContinue(invitation.invitationId, "ACCEPT", continueMeeting)
                            }
                        } else UiButton(
                            "返回",
                            "invitation_detail_back",
                            secondary = true,
                            radius = 9
                        ) { detailId = null }
                    },
                    titleWeight = FontWeight.Medium,
                    navBorder = Ui.line,
                    footerGap = 12,
                    footerBottom = 32,
                    backAsset = R.drawable.stitch_2_2
                ) {
                    UiCard(padding = 20, spacing = 0) {
                        Box(
                            Modifier
                                .size(48.dp)
                                .clip(RoundedCornerShape(10.dp))
                                .background(Ui.tint),
                            Alignment.Center
                        ) { UiIcon("invitation") }
                        Spacer(Modifier.height(16.dp)); Label("邀请你加入会议", size = 13, lineHeight = 20, color = Ui.sub)
                        Spacer(Modifier.height(6.dp))
                        Label(
                            invitation.title,
                            size = 22,
                            lineHeight = 30,
                            weight = FontWeight.Medium
                        ); Spacer(Modifier.height(12.dp)); InvitationStatus(invitation.state)
                        Spacer(Modifier.height(20.dp))
                        Box(Modifier
                            .fillMaxWidth()
                            .height(1.dp)
                            .background(Ui.line)); Spacer(Modifier.height(20.dp))
                        InvitationSender(invitation.senderId)
                    }
                    Column(Modifier.padding(horizontal = 4.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        Label(
                            "接受后将核验会议状态与入会权限，通过后自动加入会议。",
                            size = 14,
                            lineHeight = 22,
                            color = Ui.sub
                        )
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            StitchAsset(
                                R.drawable.stitch_2_5,
                                tint = Ui.sub,
                                modifier = Modifier.size(16.dp)
                            )
                            Spacer(Modifier.width(8.dp))
                            Label(
                                "入会时麦克风默认关闭",
                                size = 13,
                                lineHeight = 20,
                                color = Ui.sub
                            )
                        }
                        // Explains why the footer buttons are disabled when the model refuses to
                        // start a new operation.
                        if (!snapshot.canStartOperation) Label(
                            "当前邀请正在处理或结果待核实，请返回查看进度。",
                            size = 13,
                            lineHeight = 21,
                            color = Ui.sub
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun HomeInvitationHeader(loading: Boolean, enabled: Boolean, refresh: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .height(48.dp), verticalAlignment = Alignment.CenterVertically
    ) {
        Label("会议邀请", Modifier.weight(1f), size = 18, lineHeight = 27, weight = FontWeight.SemiBold)
        Box(
            Modifier
                .offset(x = 12.dp)
                .size(48.dp)
                .testTag("invitation_refresh")
                .semantics {
                    contentDescription = if (loading) "正在刷新邀请" else "刷新邀请"
                }
                .clickable(enabled = enabled, role = Role.Button, onClick = refresh), Alignment.Center
        ) {
            StitchAsset(
                R.drawable.stitch_19_6,
                tint = Ui.sub,
                modifier = Modifier.size(20.dp)
            )
        }
    }
}
