package local.meeting.nativecheck

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

private val RoomDanger = Ui.red

@Composable
fun MeetingRoomScreen(
    model: MeetingViewModel,
    microphone: () -> Unit,
    invitations: MeetingInvitationsViewModel?,
    contacts: List<String>,
    refreshContacts: () -> Unit,
    invite: (String) -> Unit,
    canMore: Boolean,
    contactsBusy: Boolean,
    contactsFailed: Boolean,
    moreContacts: () -> Unit,
    text: MeetingTextViewModel?
) {
    val snapshot = model.snapshot
    val clipboard = LocalClipboardManager.current
    // Keyed on meetingId, so the copy confirmation, the open panel and the mute-all choice reset
    // when a different meeting is shown. Nothing else here clears the toast, so the copied label
    // stays until then.
    var toast by remember(snapshot.meetingId) { mutableStateOf(false) }
    var panel by remember(snapshot.meetingId) { mutableStateOf("") }
    var muteAll by remember(snapshot.meetingId) { mutableStateOf(false) }
    // In these phases the leave button is disabled and back presses are swallowed.
    val ending = snapshot.phase == MeetingPhase.EXITING || snapshot.phase == MeetingPhase.CLEANUP_BLOCKED
    val room = snapshot.phase == MeetingPhase.ROOM
    val sharing = snapshot.share != ShareState.OFF
    // A remote share only counts while no local share is running. The DISCONNECTED and
    // STOP_UNKNOWN statuses keep the remote view up even with no offers or selection left.
    val remoteShare = !sharing && (model.remoteShares.offers.isNotEmpty() ||
        model.remoteShares.selected != null || model.remoteShares.status in setOf("DISCONNECTED", "STOP_UNKNOWN"))
    // In remote-share layout the toolbar uses the muted colour and 23 dp icons instead of ink and
    // 20 dp.
    val stitchCall = remoteShare
    val shareToolColor = if (stitchCall) Ui.sub else Ui.ink
    val shareToolHeight = if (stitchCall) 23 else 20
    val lifecycle = model.lifecycleState
    // Null lifecycle yields false. Only an ACTIVE host gets initiator options in the member and
    // leave sheets.
    val initiator = lifecycle?.role == "HOST" && lifecycle.phase == "ACTIVE"
    val planning = model.planningSnapshot
    // Only the member entry that belongs to this principal in this meeting, and only if it is unique.
    val selfMember = planning.controls
        ?.takeIf { it.principalId == snapshot.principalId && it.meetingId == snapshot.meetingId }
        ?.members?.singleOrNull { it.principalId == snapshot.principalId }
    // Management data for another principal or meeting is ignored.
    val management = planning.management?.takeIf {
        it.principalId == snapshot.principalId && it.meetingId == snapshot.meetingId
    }
    // Admission needs a unique own control entry, ACTIVE management, and an ADMITTED management
    // entry for this principal.
    val selfAdmitted = selfMember != null && management?.status == "ACTIVE" && management.members.any {
        it.principalId == snapshot.principalId && it.admission == "ADMITTED"
    }
    // Hand toggling is blocked until controls are verified and while a change is in flight or
    // unconfirmed.
    val canRaise = room && planning.controlsVerified && !planning.busy && !planning.mutationUnconfirmed &&
        selfAdmitted && selfMember != null
    // Back never leaves the screen directly. It opens the leave sheet, and during exit it is
    // consumed and does nothing.
    BackHandler {
        if (!ending) panel = "leave"
    }
    Column(
        Modifier.fillMaxSize().background(Ui.room).windowInsetsPadding(WindowInsets.safeDrawing),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            Modifier.fillMaxWidth().heightIn(min = 76.dp).background(Ui.surface).padding(start = 20.dp, top = 8.dp, end = 12.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // A blank title falls back to a generic label.
            val meetingTitle = if (snapshot.title.isBlank()) "会议" else snapshot.title
            val phaseText = if (room) "会议进行中" else "会议连接"
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Label(meetingTitle, size = 20, lineHeight = 28, weight = FontWeight.SemiBold)
                Label(phaseText, Modifier.padding(top = 2.dp), 12, 18, Ui.sub)
            }
            Box(
                Modifier.heightIn(min = 48.dp).clip(RoundedCornerShape(12.dp)).background(Ui.tint).testTag("meeting_copy_number")
                    .semantics { contentDescription = if (toast) "会议号已复制" else "复制会议号" }
                    .clickable(role = Role.Button) {
                        clipboard.setText(AnnotatedString(snapshot.meetingId))
                        toast = true
                    }.padding(horizontal = 12.dp, vertical = 8.dp),
                contentAlignment = Alignment.Center
            ) {
                val meetingNumber = if (toast) "已复制" else snapshot.meetingId
                Label(meetingNumber, size = 13, lineHeight = 20, color = Ui.blue, weight = FontWeight.Medium)
            }
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(Ui.line))
        if (snapshot.simulated) {
            val simulationDesc = "模拟会议 · 未连接真实音视频"
            Label(simulationDesc, Modifier.fillMaxWidth().background(Ui.tint).padding(8.dp).testTag("meeting_simulation"), 12, 18, Ui.blue)
        }
        if (sharing) {
            Row(Modifier.fillMaxWidth().heightIn(min = 40.dp).background(Ui.tint).padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                UiIcon("share", Ui.blue, Modifier.size(18.dp))
                // Covers every state except OFF, so the else branch takes the remaining non-OFF
                // states.
                val shareDesc = when (snapshot.share) {
                    ShareState.ACTIVE -> "你正在共享屏幕"
                    ShareState.PAUSED -> "屏幕采集已暂停，等待恢复"
                    ShareState.RECONNECTING -> "共享连接恢复中，画面传输暂未确认"
                    ShareState.CONSENT_PENDING -> "等待系统授权与共享启动确认"
                    ShareState.STOPPING -> "正在停止共享…"
                    else -> "共享停止结果待确认"
                }
                Spacer(Modifier.width(8.dp))
                Label(shareDesc, Modifier.testTag("meeting_share_status"), 14, 20, Ui.blue, weight = FontWeight.Medium)
            }
        }
        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth().testTag("meeting_room_viewport")) {
            roomViewportContent(snapshot, model, remoteShare, sharing, planning, room, this)
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(Ui.line))
        if (room) {
            // Detailed send and receive status only shows while the microphone is requested.
            // Otherwise incoming audio above 0 kbps takes priority over the off message.
            val audioDesc = if (snapshot.microphone == MicrophoneState.REQUESTED_UNVERIFIED) {
                val sending = if (snapshot.sentAudioKbps > 0) "正在发送声音" else "等待声音发送"
                val receiving = if (snapshot.receivedAudioKbps > 0) "正在接收声音" else "暂无远端声音"
                "麦克风音量 ${snapshot.localAudioLevel} · $sending · $receiving"
            } else if (snapshot.receivedAudioKbps > 0) "正在接收声音" else "麦克风已关闭"
            Label(audioDesc, Modifier.fillMaxWidth().background(Ui.surface).padding(horizontal = 16.dp, vertical = 4.dp).testTag("meeting_audio_status"), 12, 18, Ui.sub)
        }
        Row(Modifier.fillMaxWidth().heightIn(min = 92.dp).background(Ui.surface).padding(horizontal = 4.dp), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.CenterVertically) {
            val microphoneLabel = if (snapshot.microphone == MicrophoneState.REQUESTED_UNVERIFIED) "关闭麦克风" else "开启麦克风"
            val microphoneIcon = if (snapshot.microphone == MicrophoneState.REQUESTED_UNVERIFIED) "mic" else "muted"
            // Other microphone states leave the button disabled until they settle.
            val microphoneEnabled = room && snapshot.microphone in setOf(
                MicrophoneState.OFF,
                MicrophoneState.DENIED,
                MicrophoneState.REQUESTED_UNVERIFIED
            )
            RoomTool(microphoneLabel, microphoneIcon, "meeting_microphone", microphoneEnabled, shareToolColor, Modifier.weight(1f), shareToolHeight, onClick = microphone)
            val shareLabel = when {
                sharing -> "停止共享"
                !snapshot.mayShareScreen -> "无共享权限"
                else -> "共享屏幕"
            }
            val shareIcon = if (sharing) "share_stop" else "share"
            // No clicks while a stop is in progress, so stop or start cannot be issued again until
            // it settles.
            val sharingEnabled = room && snapshot.share != ShareState.STOPPING
            val sharingColor = if (sharing) Ui.blue else shareToolColor
            RoomTool(shareLabel, shareIcon, "meeting_share", sharingEnabled, sharingColor, Modifier.weight(1f), shareToolHeight) {
                if (sharing) model.stopSharing() else model.startSharing()
            }
            RoomTool("成员", "members", "meeting_members_open", room, shareToolColor, Modifier.weight(1f), shareToolHeight) {
                toggleMembers(model, snapshot) { panel = it }
            }
            RoomTool("聊天", "message", "meeting_chat_open", room, shareToolColor, Modifier.weight(1f), shareToolHeight, if (stitchCall) R.drawable.stitch_4_6 else null) {
                panel = "chat"
            }
            // The hand button only exists when a planning model is present.
            if (model.planning != null) {
                val handRaised = selfMember?.handRaised == true
                // Busy and unconfirmed states override the raised or lowered label, so the label
                // never claims a state that is still pending.
                val handLabel = when {
                    planning.busy -> "处理中"
                    planning.mutationUnconfirmed -> "待核实"
                    handRaised -> "放下手"
                    else -> "举手"
                }
                val handIcon = if (handRaised) "close" else "chevron_up"
                val handEnabled = canRaise
                val handColor = if (handRaised) Ui.blue else shareToolColor
                RoomTool(handLabel, handIcon, "meeting_raise_hand_toolbar", handEnabled, handColor, Modifier.weight(1f), shareToolHeight) {
                    // The action comes from handRaised as of the last composition.
                    model.planning?.control(if (handRaised) "LOWER_HAND" else "RAISE_HAND")
                }
            }
            val leaveEnabled = !ending
            val leaveColor = if (stitchCall) Ui.red else RoomDanger
            RoomTool("离开", "leave", "meeting_leave", leaveEnabled, leaveColor, Modifier.weight(1f), shareToolHeight) {
                panel = "leave"
            }
        }
    }
    // The single panel string means at most one sheet is shown at a time.
    if (panel == "members") {
        UiSheet("会议成员", { panel = "" }, true, minHeight = 112, horizontalPadding = 16, verticalPadding = 16, titleWeight = FontWeight.SemiBold, titleSize = 16) {
            membersContent(model, muteAll, { muteAll = it }, snapshot, { panel = it }, refreshContacts, initiator)
        }
    }
    if (panel == "chat") {
        UiSheet("会中聊天", { panel = "" }, true, false, minHeight = 112, titleSize = 16) {
            chatContent(text, model)
        }
    }
    if (panel == "invite") {
        // Dismissing the invite sheet returns to the member sheet rather than closing everything.
        UiSheet("邀请成员", { panel = "members" }, true, minHeight = 112, horizontalPadding = 16, verticalPadding = 16, showDivider = true, titleSize = 16, iconRes = R.drawable.stitch_23_3) {
            inviteContent(snapshot, invitations, contactsBusy, contactsFailed, contacts, canMore, moreContacts, refreshContacts, invite)
        }
    }
    // Leave and end share one sheet; only the title differs by panel value.
    if (panel == "leave" || panel == "end") {
        val leaveDesc = if (panel == "end") "结束所有人的会议？" else "离开会议？"
        RoomLeaveSheet(leaveDesc, { panel = "" }) {
            leaveContent(snapshot, initiator, model, { panel = it }, ending, sharing)
        }
    }
}
