/*
 * Renders the in-meeting screen with Jetpack Compose: a header with the title and a copyable
 * meeting id, status banners, a scrolling viewport, an audio status line and a bottom toolbar,
 * plus sheets for members, chat, invitations and leaving. MeetingRoomScreen reads model.snapshot,
 * lifecycleState and planningSnapshot on every recomposition and derives flags from them (room,
 * ending, sharing, remoteShare, canRaise) that enable or style the toolbar tools. One string
 * state, panel, picks which sheet is shown. The sheet builders receive that MutableState, so they
 * can move between sheets (members to invite, leave to end) or close by setting it empty. User
 * actions go back to the view models or to callbacks supplied by the caller. The only state kept
 * here is the panel, the copy confirmation and the management toggle, each reset when the meeting
 * id changes.
 */
package local.meeting.nativecheck

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * Danger color for the leave tool, the end-meeting buttons, the muted indicators and the remove
 * action.
 */
private val RoomDanger = Ui.red

/**
 * Whole meeting room. invitations and text may be null. With null invitations, contact rows get no
 * invite button and canSend is treated as false. With null text, the chat sheet shows a
 * not-configured label. refreshContacts is also called when the invite sheet is opened from the
 * members sheet. canMore and moreContacts drive the load-more button in the invite sheet.
 */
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
    // Every flag below is derived from this one snapshot read, so all of them agree within a
    // single composition.
    val snapshot = model.snapshot
    val clipboard = LocalClipboardManager.current
    // Keyed on meetingId, so the copy confirmation, the open panel and the management toggle reset
    // when a different meeting is shown. Nothing else here clears the toast, so the copied label
    // stays until then.
    var toast by remember(snapshot.meetingId) { mutableStateOf(false) }
    // Kept as a MutableState rather than only a delegated var so the same holder can be handed to
    // toggleMembers, membersContent and leaveContent. The values used are empty (no sheet),
    // members, chat, invite, leave and end.
    val panelState = remember(snapshot.meetingId) { mutableStateOf("") }
    var panel by panelState
    val managementOpen = remember(snapshot.meetingId) { mutableStateOf(false) }
    // ending covers both the exit in progress and the blocked cleanup. It disables the leave tool
    // and the leave button, and makes the back press do nothing.
    val ending = snapshot.phase == MeetingPhase.EXITING || snapshot.phase == MeetingPhase.CLEANUP_BLOCKED
    val room = snapshot.phase == MeetingPhase.ROOM
    // True for every share state except OFF, so STOPPING and CONSENT_PENDING also count as sharing
    // and show the banner and the stop controls.
    val sharing = snapshot.share != ShareState.OFF
    // A remote share view is used only while nothing is shared locally. It also stays up when the
    // remote share status is DISCONNECTED or STOP_UNKNOWN with no offers left, so a lost remote
    // share still shows. Example: local share ACTIVE with remote offers present gives false.
    val remoteShare = !sharing && (model.remoteShares.offers.isNotEmpty() ||
        model.remoteShares.selected != null || model.remoteShares.status in setOf("DISCONNECTED", "STOP_UNKNOWN"))
    // In remote share mode the toolbar is drawn in the secondary ink, and icons grow from 20 to 23
    // dp.
    val shareToolColor = if (remoteShare) Ui.sub else Ui.ink
    val shareToolHeight = if (remoteShare) 23 else 20
    val lifecycle = model.lifecycleState
    // False when lifecycleState is null. This flag alone decides whether the end-for-everyone
    // option and the member remove actions are offered.
    val initiator = lifecycle?.role == "HOST" && lifecycle.phase == "ACTIVE"
    val planning = model.planningSnapshot
    // Only the member entry that belongs to this principal in this meeting, and only if it is unique.
    val selfMember = planning.controls
        ?.takeIf { it.principalId == snapshot.principalId && it.meetingId == snapshot.meetingId }
        ?.members?.singleOrNull { it.principalId == snapshot.principalId }
    // Management data is ignored unless it was loaded for this principal and this meeting, so
    // results left over from another meeting do not feed selfAdmitted.
    val management = planning.management?.takeIf {
        it.principalId == snapshot.principalId && it.meetingId == snapshot.meetingId
    }
    // All three must hold: a unique own entry in the controls, management status ACTIVE, and an
    // own management entry with admission ADMITTED.
    val selfAdmitted = selfMember != null && management?.status == "ACTIVE" && management.members.any {
        it.principalId == snapshot.principalId && it.admission == "ADMITTED"
    }
    // Raising a hand needs the ROOM phase, verified controls, no request in flight, no unconfirmed
    // change and confirmed admission. If any one fails, the hand tool is disabled.
    val canRaise = room && planning.controlsVerified && !planning.busy && !planning.mutationUnconfirmed &&
        selfAdmitted && selfMember != null
    // Back is intercepted in every phase. It opens the leave sheet, or while ending it is consumed
    // and nothing changes, so back never leaves this screen directly.
    BackHandler {
        if (!ending) panel = "leave"
    }
    // Safe drawing insets keep the header and toolbar clear of the system bars and display
    // cutouts.
    Column(
        Modifier.fillMaxSize().background(Ui.room).windowInsetsPadding(WindowInsets.safeDrawing),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            Modifier.fillMaxWidth().heightIn(min = 76.dp).background(Ui.surface).padding(start = 20.dp, top = 8.dp, end = 12.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // A blank title falls back to a generic meeting label. The leave sheet and the invite
            // card use the same fallback.
            val meetingTitle = if (snapshot.title.isBlank()) "会议" else snapshot.title
            // Only two header states: in the meeting for ROOM, and a connecting label for every
            // other phase.
            val phaseText = if (room) "会议进行中" else "会议连接"
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Label(meetingTitle, size = 20, lineHeight = 28, weight = FontWeight.SemiBold)
                Label(phaseText, Modifier.padding(top = 2.dp), 12, 18, Ui.sub)
            }
            // Tapping copies the full meetingId to the clipboard and sets toast. That swaps both
            // the visible text and the spoken description to the copied state.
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
        // Simulated meetings get a permanent banner under the header saying that no real audio or
        // video is connected.
        if (snapshot.simulated) {
            val simulationDesc = "模拟会议 · 未连接真实音视频"
            Label(simulationDesc, Modifier.fillMaxWidth().background(Ui.tint).padding(8.dp).testTag("meeting_simulation"), 12, 18, Ui.blue)
        }
        if (sharing) {
            Row(Modifier.fillMaxWidth().heightIn(min = 40.dp).background(Ui.tint).padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                UiIcon("share", Ui.blue, Modifier.size(18.dp))
                // One line for each transitional share state. The else branch covers any remaining
                // non-OFF state, shown as a pending stop result.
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
        // weight(1f) gives the viewport all the height the header, banners and toolbar leave.
        // BoxWithConstraints passes that height on as maxHeight for sizing the room area.
        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth().testTag("meeting_room_viewport")) {
            roomViewportContent(snapshot, model, remoteShare, sharing, planning, room, this)
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(Ui.line))
        // The audio line exists only in the ROOM phase. In other phases the toolbar sits straight
        // under the divider.
        if (room) {
            // With the mic requested, the line shows the local level and whether sent and received
            // bitrates are above zero. Example: level 7, sent 0, received 12 shows level 7,
            // waiting to send, receiving. With the mic in any other state, only receiving or
            // mic-off is shown.
            val audioDesc = if (snapshot.microphone == MicrophoneState.REQUESTED_UNVERIFIED) {
                val sending = if (snapshot.sentAudioKbps > 0) "正在发送声音" else "等待声音发送"
                val receiving = if (snapshot.receivedAudioKbps > 0) "正在接收声音" else "暂无远端声音"
                "麦克风音量 ${snapshot.localAudioLevel} · $sending · $receiving"
            } else if (snapshot.receivedAudioKbps > 0) "正在接收声音" else "麦克风已关闭"
            Label(audioDesc, Modifier.fillMaxWidth().background(Ui.surface).padding(horizontal = 16.dp, vertical = 4.dp).testTag("meeting_audio_status"), 12, 18, Ui.sub)
        }
        Row(Modifier.fillMaxWidth().heightIn(min = 92.dp).background(Ui.surface).padding(horizontal = 4.dp), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.CenterVertically) {
            // Label and icon switch only on REQUESTED_UNVERIFIED. DENIED, PERMISSION_PENDING and
            // the stop states all offer to turn the mic on.
            val microphoneLabel = if (snapshot.microphone == MicrophoneState.REQUESTED_UNVERIFIED) "关闭麦克风" else "开启麦克风"
            val microphoneIcon = if (snapshot.microphone == MicrophoneState.REQUESTED_UNVERIFIED) "mic" else "muted"
            // The mic tool can be pressed only in ROOM and in a settled state. PERMISSION_PENDING,
            // STOPPING and STOP_UNKNOWN disable it, so a second request cannot start during a
            // transition.
            val microphoneEnabled = room && snapshot.microphone in setOf(
                MicrophoneState.OFF,
                MicrophoneState.DENIED,
                MicrophoneState.REQUESTED_UNVERIFIED
            )
            RoomTool(microphoneLabel, microphoneIcon, "meeting_microphone", microphoneEnabled, shareToolColor, Modifier.weight(1f), shareToolHeight, action = microphone)
            // Missing share permission changes only the label. Whether the tool can be pressed
            // still depends only on room and STOPPING.
            val shareLabel = when {
                sharing -> "停止共享"
                !snapshot.mayShareScreen -> "无共享权限"
                else -> "共享屏幕"
            }
            val shareIcon = if (sharing) "share_stop" else "share"
            // Disabled while STOPPING so the stop request is not repeated. Any other non-OFF state
            // routes the tap to stopSharing, and OFF routes it to startSharing.
            val sharingEnabled = room && snapshot.share != ShareState.STOPPING
            val sharingColor = if (sharing) Ui.blue else shareToolColor
            RoomTool(shareLabel, shareIcon, "meeting_share", sharingEnabled, sharingColor, Modifier.weight(1f), shareToolHeight) {
                if (sharing) model.stopSharing() else model.startSharing()
            }
            // Opens the members sheet and starts a refresh of the lifecycle and management data at
            // the same time.
            RoomTool("成员", "members", "meeting_members_open", room, shareToolColor, Modifier.weight(1f), shareToolHeight) {
                toggleMembers(model, snapshot, panelState)
            }
            // In remote share mode the chat tool draws a drawable resource instead of the named
            // icon.
            RoomTool("聊天", "message", "meeting_chat_open", room, shareToolColor, Modifier.weight(1f), shareToolHeight, if (remoteShare) R.drawable.stitch_4_6 else null) {
                panel = "chat"
            }
            // The hand tool appears only when a planning controller exists, so the toolbar has
            // five or six tools.
            if (model.planning != null) {
                val handRaised = selfMember?.handRaised == true
                // Priority order: in flight, then unconfirmed, then the current hand state. A busy
                // or unconfirmed state shows its label even though canRaise has already disabled
                // the tool.
                val handLabel = when {
                    planning.busy -> "处理中"
                    planning.mutationUnconfirmed -> "待核实"
                    handRaised -> "放下手"
                    else -> "举手"
                }
                val handIcon = if (handRaised) "close" else "chevron_up"
                val handColor = if (handRaised) Ui.blue else shareToolColor
                RoomTool(handLabel, handIcon, "meeting_raise_hand_toolbar", canRaise, handColor, Modifier.weight(1f), shareToolHeight) {
                    // The command is chosen from handRaised as read in this composition, not from
                    // a fresh read at tap time.
                    model.planning?.control(if (handRaised) "LOWER_HAND" else "RAISE_HAND")
                }
            }
            // Leaving stays available in every phase except EXITING and CLEANUP_BLOCKED, including
            // while entering or while the entry result is unknown.
            val leaveEnabled = !ending
            val leaveColor = if (remoteShare) Ui.red else RoomDanger
            RoomTool("离开", "leave", "meeting_leave", leaveEnabled, leaveColor, Modifier.weight(1f), shareToolHeight) {
                panel = "leave"
            }
        }
    }
    // Closing the members sheet clears panel. Its builder can also switch panel to invite.
    if (panel == "members") {
        UiSheet("会议成员", { panel = "" }, true, minHeight = 112, horizontalPadding = 16, verticalPadding = 16, titleWeight = FontWeight.SemiBold, titleSize = 16) {
            membersContent(model, managementOpen, snapshot, panelState, refreshContacts, initiator)
        }
    }
    if (panel == "chat") {
        UiSheet("会中聊天", { panel = "" }, true, false, minHeight = 112, titleSize = 16) {
            chatContent(model, text, this)
        }
    }
    // Dismissing the invite sheet returns to the members sheet instead of closing, because the
    // invite sheet is only reached from there.
    if (panel == "invite") {
        UiSheet("邀请成员", { panel = "members" }, true, minHeight = 112, horizontalPadding = 16, verticalPadding = 16, showDivider = true, titleSize = 16, iconRes = R.drawable.stitch_23_3) {
            inviteContent(snapshot, invitations, contactsBusy, contactsFailed, contacts, canMore, moreContacts, refreshContacts, invite, this)
        }
    }
    // One dialog serves both the leave choice and the end confirmation. leaveContent changes panel
    // from leave to end, which swaps the title and body in place.
    if (panel == "leave" || panel == "end") {
        val leaveDesc = if (panel == "end") "结束所有人的会议？" else "离开会议？"
        RoomLeaveSheet(leaveDesc, { panel = "" }) {
            leaveContent(snapshot, initiator, model, panelState, ending, sharing)
        }
    }
}

// The room viewport: status line, remote share or local share panel or identity card, and the
// merged message and cleanup lines.
@Composable
private fun roomViewportContent(
    snapshot: MeetingSnapshot,
    model: MeetingViewModel,
    isRemoteSharing: Boolean,
    isSharing: Boolean,
    planningSnapshot: MeetingPlanningSnapshot,
    room: Boolean,
    scope: BoxWithConstraintsScope,
) {
    // Identity equality is enough for enum constants. STOPPING, CONSENT_PENDING and OFF all leave
    // the stop button disabled.
    val canStopSharing = snapshot.share === ShareState.ACTIVE ||
        snapshot.share === ShareState.PAUSED ||
        snapshot.share === ShareState.RECONNECTING
    with(scope) {
        // Measured pixel heights of the status, message and cleanup labels. Each remember is keyed
        // on its source, so a change resets the height to 0 until onSizeChanged reports the new
        // label. A label that is not shown keeps 0 after a reset.
        var statusHeight by remember(snapshot.phase) { mutableIntStateOf(0) }
        var lifecycleHeight by remember(model.lifecycleMessage, snapshot.feedback) {
            mutableIntStateOf(0)
        }
        var cleanupHeight by remember(model.localMediaCleanup) { mutableIntStateOf(0) }
        val density = LocalDensity.current
        // Example: at density 2, label heights of 40 + 84 + 36 px make 160 px, which is 80 dp.
        // With a 700 dp maxHeight the room area gets at least 620 dp. A 400 dp maxHeight would
        // still give it 390 dp.
        val flowHeight = with(density) {
            (statusHeight + lifecycleHeight + cleanupHeight).toDp()
        }
        // The room area takes the height left by the status and message labels, but never less than 390dp.
        val roomMinimumHeight = (maxHeight - flowHeight).coerceAtLeast(390.dp)

        // The viewport scrolls, so when the 390 dp floor plus the labels is taller than the space
        // available, the column scrolls instead of clipping.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // In ROOM the status is a zero-height box. It keeps the test tag and a spoken
            // description but takes no room, so statusHeight becomes 0.
            if (room) {
                Box(
                    Modifier
                        .height(0.dp)
                        .onSizeChanged { size -> statusHeight = size.height }
                        .testTag("meeting_room_status")
                        .semantics(mergeDescendants = false) { contentDescription = "会议进行中" },
                )
            } else {
                // The else branch covers CLEANUP_BLOCKED and any other phase not listed.
                val statusText = when (snapshot.phase) {
                    MeetingPhase.ROOM -> "会议进行中"
                    MeetingPhase.ENTERING -> "正在加入会议…"
                    MeetingPhase.ENTER_UNKNOWN -> "入会结果待确认"
                    MeetingPhase.EXITING -> "正在退出会议…"
                    else -> "媒体停止结果待确认，请稍候"
                }
                // onSizeChanged comes before padding, so the measured height includes 16 dp above
                // and below. The polite live region lets screen readers announce phase changes
                // without interrupting.
                Label(
                    text = statusText,
                    modifier = Modifier
                        .onSizeChanged { size -> statusHeight = size.height }
                        .padding(16.dp)
                        .testTag("meeting_room_status")
                        .semantics(mergeDescendants = false) { liveRegion = LiveRegionMode.Polite },
                    size = 12,
                    lineHeight = 20,
                    color = Ui.sub,
                )
            }

            // A remote share replaces the local share panel and the identity card. The message and
            // cleanup lines still follow below.
            if (isRemoteSharing) {
                MeetingRemoteShareContent(model)
            } else {
                // The local area is at least roomMinimumHeight tall with its content centered.
                // While sharing it is nudged up 8 dp.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = roomMinimumHeight)
                        .then(
                            if (isSharing) {
                                Modifier.offset(y = (-8).dp)
                            } else {
                                Modifier
                            },
                        )
                        .testTag("meeting_room"),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                if (isSharing) {
                    Box(
                        Modifier
                            .size(88.dp)
                            .clip(RoundedCornerShape(20.dp))
                            .background(Ui.tint),
                        contentAlignment = Alignment.Center,
                    ) {
                        UiIcon("share", Ui.blue, Modifier.size(44.dp))
                    }
                    // isSharing excludes OFF, so else covers any remaining share state, STOPPING
                    // included.
                    val shareTitle = when (snapshot.share) {
                        ShareState.ACTIVE -> "正在共享屏幕"
                        ShareState.PAUSED -> "共享已暂停"
                        ShareState.RECONNECTING -> "正在恢复共享连接"
                        else -> "共享状态确认中"
                    }
                    Label(shareTitle, Modifier.padding(top = 20.dp), size = 22, lineHeight = 28, weight = FontWeight.SemiBold)
                    // Only ACTIVE gets the confirmation text. Every other sharing state shows the
                    // visibility warning.
                    Label(
                        if (snapshot.share === ShareState.ACTIVE) {
                            "已启动向当前会议共享屏幕内容"
                        } else {
                            "共享期间，屏幕上的内容可能被其他参会者看到。"
                        },
                        Modifier.padding(top = 8.dp, start = 24.dp, end = 24.dp),
                        size = 14,
                        lineHeight = 20,
                        color = Ui.sub,
                    )
                    Spacer(Modifier.height(24.dp))
                    // Enabled only for ACTIVE, PAUSED and RECONNECTING. The click handler is
                    // remembered per model, so the button keeps the same lambda across
                    // recompositions.
                    UiButton(
                        text = "停止共享",
                        modifier = Modifier.width(176.dp),
                        tag = "meeting_stop_share",
                        enabled = canStopSharing && snapshot.share !== ShareState.STOPPING,
                        radius = 9,
                        onClick = remember(model) { model::stopSharing },
                    )
                    Label(
                        "停止共享后仍留在会议中",
                        Modifier.padding(top = 8.dp),
                        size = 12,
                        lineHeight = 18,
                        color = Ui.sub,
                    )
                } else {
                    // The identity card is capped at 360 dp wide and centered on wide screens.
                    Column(
                        Modifier
                            .padding(horizontal = 24.dp)
                            .fillMaxWidth()
                            .widthIn(max = 360.dp)
                            .clip(RoundedCornerShape(24.dp))
                            .background(Ui.surface)
                            .padding(start = 20.dp, end = 20.dp, top = 36.dp, bottom = 36.dp)
                            .testTag("meeting_room_identity"),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Box(Modifier.size(80.dp).clip(CircleShape).background(Ui.blue), contentAlignment = Alignment.Center) {
                            StitchAsset(R.drawable.stitch_21_2, Modifier.size(40.dp), tint = Color.White)
                        }
                        Row(
                            Modifier.padding(top = 12.dp, start = 24.dp, end = 24.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // A null principalId is passed as an empty string, and the own marker
                            // is always appended.
                            Label(
                                accountLabel(snapshot.principalId.orEmpty()) + "（我）",
                                size = 15,
                                lineHeight = 22,
                                weight = FontWeight.Medium,
                            )
                            Spacer(Modifier.width(6.dp))
                            // Only REQUESTED_UNVERIFIED shows the plain mic icon. Every other
                            // state, PERMISSION_PENDING included, shows the muted icon in the danger
                            // color.
                            UiIcon(
                                if (snapshot.microphone == MicrophoneState.REQUESTED_UNVERIFIED) "mic" else "muted",
                                if (snapshot.microphone == MicrophoneState.REQUESTED_UNVERIFIED) Ui.sub else RoomDanger,
                                Modifier.size(16.dp),
                            )
                        }
                        // The sending text needs both the mic requested and a sent bitrate above
                        // zero. Otherwise the state-based text from roomMicrophoneStatus is shown.
                        Label(
                            text = if (
                                snapshot.microphone == MicrophoneState.REQUESTED_UNVERIFIED &&
                                snapshot.sentAudioKbps > 0
                            ) {
                                "麦克风正在发送声音"
                            } else {
                                roomMicrophoneStatus(snapshot.microphone)
                            },
                            modifier = Modifier.padding(top = 4.dp, start = 24.dp, end = 24.dp),
                            size = 13,
                            lineHeight = 20,
                            color = Ui.sub,
                        )
                    }
                }
                }
            }

            // Collects feedback, a non-empty lifecycle message, and the planning message only
            // while it is non-empty and the controls are unverified or a change is unconfirmed.
            // Nulls drop out, distinct removes repeats, and the rest are joined by newlines.
            // Example: feedback A, lifecycle A, planning B unconfirmed gives A then B. An empty
            // result shows nothing.
            listOfNotNull(
                snapshot.feedback,
                model.lifecycleMessage.takeIf(String::isNotEmpty),
                planningSnapshot.message.takeIf {
                    it.isNotEmpty() && (planningSnapshot.mutationUnconfirmed || !planningSnapshot.controlsVerified)
                },
            ).distinct().joinToString("\n").takeIf(String::isNotEmpty)?.let { text ->
                Label(
                    text,
                    Modifier
                        .onSizeChanged { size -> lifecycleHeight = size.height }
                        .padding(16.dp)
                        .testTag("meeting_lifecycle_message")
                        .semantics(mergeDescendants = false) { liveRegion = LiveRegionMode.Polite },
                    size = 13,
                    lineHeight = 21,
                    color = Ui.sub,
                )
            }
            // Any non-null cleanup value shows the line. Only CONFIRMED reads as stopped, and
            // every other value reads as in progress.
            if (model.localMediaCleanup != null) {
                Label(
                    text = if (model.localMediaCleanup == "CONFIRMED") {
                        "本机媒体已停止"
                    } else {
                        "正在停止本机媒体"
                    },
                    modifier = Modifier
                        .onSizeChanged { size -> cleanupHeight = size.height }
                        .padding(12.dp)
                        .testTag("meeting_cleanup_status"),
                    size = 12,
                    lineHeight = 18,
                    color = Ui.sub,
                )
            }
        }
    }
}

/**
 * Shows the members sheet first, then asks for fresh lifecycle and management data, so the sheet
 * opens at once with whatever data is cached. Without a planning controller, only the lifecycle is
 * refreshed.
 */
private fun toggleMembers(
    model: MeetingViewModel,
    snapshot: MeetingSnapshot,
    state: MutableState<String>,
) {
    state.value = "members"
    model.refreshMeetingLifecycle()
    model.planning?.refreshManagement(snapshot.meetingId)
}

/**
 * Body of the leave dialog, switched on state.value: end shows only the confirmation, and anything
 * else shows the leave choices. isHost is the initiator flag and leaveDisabled is the ending flag
 * from the screen.
 */
@Composable
private fun ColumnScope.leaveContent(
    snapshot: MeetingSnapshot,
    isHost: Boolean,
    model: MeetingViewModel,
    state: MutableState<String>,
    leaveDisabled: Boolean,
    isSharing: Boolean,
) {
    Label("会议主题：${snapshot.title.ifBlank { "会议" }}", size = 14, lineHeight = 21, color = Ui.sub)
    // The body text follows the same switch: the confirm-step warning, the host choice, or the
    // member explanation.
    Label(
        when {
            state.value == "end" -> "结束后所有参会者都将退出，请确认后继续。"
            isHost -> "请选择仅自己离开，或结束所有人的会议。"
            else -> "离开仅退出你当前的会议连接。"
        },
        size = 14,
        lineHeight = 21,
    )
    Box(Modifier.fillMaxWidth().padding(vertical = 8.dp).height(1.dp).background(Ui.line))
    if (state.value == "end") {
        // The confirmation clears the panel before calling endMeeting, so the dialog closes right
        // away. It needs the host flag and no lifecycle call in progress.
        UiButton(
            text = "确认结束所有人的会议",
            onClick = { state.value = ""; model.endMeeting() },
            enabled = isHost && !model.lifecycleBusy,
            radius = 9,
            fill = RoomDanger,
            tag = "meeting_end_confirm",
        )
    } else {
        Label("仅退出本次会议，不结束其他成员的会议。", size = 13, lineHeight = 18, color = Ui.sub)
        // Leaving also closes the panel first. It is blocked only while ending and ignores
        // lifecycleBusy.
        UiButton(
            text = "仅我离开",
            onClick = { state.value = ""; model.leave() },
            enabled = !leaveDisabled,
            radius = 9,
            tag = "meeting_leave_confirm",
        )
        // For the host, ending takes two steps: this button only moves the dialog to the end
        // state, and the confirm button above does the ending.
        if (isHost) {
            Label(
                "结束本次会议，所有成员将无法继续参与。",
                size = 13,
                lineHeight = 18,
                color = Ui.sub,
                modifier = Modifier.padding(top = 8.dp),
            )
            UiButton(
                text = "结束所有人的会议",
                onClick = { state.value = "end" },
                enabled = !model.lifecycleBusy,
                secondary = true,
                radius = 9,
                textColor = RoomDanger,
                tag = "meeting_end",
            )
        }
    }
    // Extra notice while any non-OFF share state is active. It is shown in both the leave and the
    // end step.
    if (isSharing) {
        Label("离开或结束会议时，将停止本机屏幕共享。", size = 12, lineHeight = 20, color = Ui.sub)
    }
    // Cancel clears the panel from either step, so reopening always starts at the leave choices.
    UiButton(
        text = "取消",
        onClick = { state.value = "" },
        secondary = true,
        radius = 9,
        fill = Ui.bg,
        textColor = Ui.ink,
        tag = "meeting_leave_cancel",
    )
}

/**
 * Meeting room sheet body: the invite row, the member list, the management toggle
 * and the member refresh button.
 */
@Composable
internal fun ColumnScope.membersContent(
    model: MeetingViewModel,
    managementOpen: MutableState<Boolean>,
    snapshot: MeetingSnapshot,
    panelState: MutableState<String>,
    onInviteOpen: () -> Unit,
    canRemoveMembers: Boolean,
) {
    // The invite row switches this sheet to the invite sheet and calls onInviteOpen. The screen
    // passes refreshContacts, so contacts reload each time the row is opened.
    UiCard {
        Row(
            Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(horizontal = 16.dp).testTag("meeting_invite_open")
                .clickable(role = Role.Button) { panelState.value = "invite"; onInviteOpen() },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            StitchAsset(R.drawable.stitch_22_3, Modifier.size(24.dp), Ui.blue)
            Label("邀请成员", Modifier.weight(1f).padding(start = 12.dp), weight = FontWeight.Medium)
            StitchAsset(R.drawable.stitch_22_4, Modifier.size(20.dp), Color(0xFFA0A6B2))
        }
    }
    // Lifecycle members and management members come from separate sources. Either one alone is
    // enough to build the list.
    val lifecycle = model.lifecycleState
    val members = lifecycle?.members
    val managementMembers = model.planningSnapshot.management
    if (members == null && managementMembers == null) Label("成员信息尚未取得，请刷新。", color = Ui.sub)
    // The plain member list is hidden while the management panel is open, so only one of the two
    // lists is shown at a time.
    if (!managementOpen.value && (members != null || managementMembers != null)) {
        UiCard {
            ((managementMembers?.members ?: emptyList()).map { it.principalId } + (members ?: emptyList()).map { it.principalId }).distinct().forEachIndexed { index, accountId ->
                if (index > 0) Box(Modifier.fillMaxWidth().height(1.dp).background(Ui.line))
                // The ids are the management list followed by the lifecycle list, with repeats
                // removed and first order kept. Example: management a, b and lifecycle b, c list
                // a, b, c. singleOrNull gives null for an id that appears twice in one source.
                val member = members?.singleOrNull { it.principalId == accountId }
                val managed = managementMembers?.members?.singleOrNull { it.principalId == accountId }
                // The management role wins over the lifecycle role. An unknown or missing role
                // shows as a plain member.
                val role = managed?.role ?: member?.role
                val roleLabel = when (role) { "HOST" -> "主持人"; "COHOST" -> "联席主持人"; else -> "成员" }
                val admission = when (managed?.admission) { "WAITING" -> " · 等候准入"; "REJECTED" -> " · 未获准入"; else -> "" }
                // Remove is offered only to the host, and only for entries whose lifecycle role is
                // MEMBER and state ACTIVE, so management-only entries cannot be removed. The muted
                // mark appears only on your own row, with the mic OFF.
                RoomMemberRow(accountId, accountLabel(accountId), roleLabel + (if (accountId == snapshot.principalId) " · 我" else "") + admission, canRemove = canRemoveMembers && member?.role == "MEMBER" && member.state == "ACTIVE", removeEnabled = !model.lifecycleBusy, muted = accountId == snapshot.principalId && snapshot.microphone == MicrophoneState.OFF) { model.removeMeetingMember(accountId) }
            }
        }
    }
    // The management toggle exists only when management data was loaded. Opening it hides the
    // member list above and shows the management content below.
    if (managementMembers != null) {
        // Your own HOST or COHOST role changes only the toggle title. The same management content
        // is shown either way.
        val hostCapability = managementMembers.members.singleOrNull { it.principalId == snapshot.principalId }?.role in setOf("HOST", "COHOST")
        val title = if (hostCapability) "主持人工具" else "发言与举手"
        UiButton(if (managementOpen.value) "收起$title" else title, tag = "meeting_management_toggle", secondary = true, onClick = { managementOpen.value = !managementOpen.value })
        if (managementOpen.value) MeetingManagementContent(model)
    }
    // The planning message is shown here unless the management panel is open with data. It turns
    // red while a change is unconfirmed.
    if (!managementOpen.value || managementMembers == null) if (model.planningSnapshot.message.isNotBlank()) Label(model.planningSnapshot.message, Modifier.testTag("meeting_management_message"), size = 13, lineHeight = 20, color = if (model.planningSnapshot.mutationUnconfirmed) Ui.red else Ui.sub)
    // Runs the same two refreshes as opening the sheet, without changing the panel. It is disabled
    // while a lifecycle call is in progress.
    UiButton("刷新成员", tag = "meeting_members_refresh", enabled = !model.lifecycleBusy, secondary = true, onClick = { model.refreshMeetingLifecycle(); model.planning?.refreshManagement(snapshot.meetingId) })
}

// Sheet content of the meeting room: the account-invite field and its send button, the meeting
// card, the contacts list with its loading, error and empty states, and the invitation list.
@Composable
internal fun inviteContent(
    snapshot: MeetingSnapshot,
    invitationViewModel: MeetingInvitationsViewModel?,
    loading: Boolean,
    loadError: Boolean,
    contacts: List<String>,
    hasMoreInvitations: Boolean,
    onLoadMoreInvitations: () -> Unit,
    onLoadContacts: () -> Unit,
    onInviteAccount: (String) -> Unit,
    sheetScope: ColumnScope,
) {
    // The typed account is kept per meeting and starts empty when the meeting changes.
    with(sheetScope) {
        var accountInput by remember(snapshot.meetingId) { mutableStateOf("") }
        // Sending by typed account goes through a composition local, not onInviteAccount. That
        // parameter is used only by the contact rows.
        val inviteAccount = LocalInviteAccount.current
        val inviteAccountStatus = LocalInviteAccountStatus.current
        // The same prompt serves as the field's spoken description. The placeholder literal inside
        // the decoration box is shown only while the input is empty.
        val accountInputText = "\u8f93\u5165\u597d\u53cb\u76846\u4f4d\u6570\u5b57\u8d26\u53f7"
        BasicTextField(
            value = accountInput,
            onValueChange = { value ->
                // Accept at most 6 ASCII digits.
                if (value.length <= 6 && value.all { it in '0'..'9' }) accountInput = value
            },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .background(Ui.surface)
                .padding(14.dp)
                .testTag("meeting_invite_account")
                .semantics { contentDescription = accountInputText },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
            decorationBox = { inner ->
                if (accountInput.isEmpty()) {
                    Label("\u8f93\u5165\u597d\u53cb\u7684 6 \u4f4d\u6570\u5b57\u8d26\u53f7", color = Ui.sub)
                }
                inner()
            },
        )
        // Needs exactly six digits, a non-null invitation view model with canSend, and a status
        // text different from one exact literal. The match is on the whole string, so any other
        // status leaves the button enabled.
        val inviteButtonEnabled = accountInput.length == 6 &&
            invitationViewModel?.snapshot?.canSend == true &&
            inviteAccountStatus != "\u6b63\u5728\u67e5\u627e\u8d26\u53f7\u2026"
        // The input is cleared as soon as the send is handed off. The outcome appears only through
        // the status text below.
        UiButton(
            text = "\u6309\u8d26\u53f7\u9080\u8bf7",
            tag = "meeting_invite_account_send",
            enabled = inviteButtonEnabled,
            onClick = {
                inviteAccount(accountInput)
                accountInput = ""
            },
        )
        // A blank status hides the line, so no space is kept for it.
        if (inviteAccountStatus.isNotBlank()) {
            Label(inviteAccountStatus, size = 13, lineHeight = 20, color = Ui.sub)
        }
        // Card showing what the invitation is for: a badge, the title with the same blank
        // fallback, and the meeting id.
        UiCard {
            Label(
                text = "\u9080\u8bf7\u52a0\u5165",
                modifier = Modifier
                    .clip(RoundedCornerShape(4.dp))
                    .background(Ui.tint)
                    .padding(horizontal = 8.dp, vertical = 2.dp),
                size = 11,
                lineHeight = 16,
                color = Ui.blue,
                weight = FontWeight.Medium,
            )
            val title = snapshot.title.ifBlank { "\u4f1a\u8bae" }
            Label(
                text = title,
                modifier = Modifier.padding(top = 8.dp),
                size = 18,
                lineHeight = 25,
                weight = FontWeight.Medium,
            )
            Label(
                text = "\u4f1a\u8bae\u53f7\uff1a${snapshot.meetingId}",
                modifier = Modifier.padding(top = 6.dp),
                size = 13,
                lineHeight = 20,
                color = Ui.sub,
            )
        }

        Column(modifier = Modifier.fillMaxWidth()) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Label(
                    text = "\u5df2\u6709\u8054\u7cfb\u4eba",
                    modifier = Modifier.weight(1f),
                    size = 16,
                    lineHeight = 24,
                    weight = FontWeight.Medium,
                )
                // The refresh control is a 48 dp touch target that ignores taps while loading.
                Box(
                    modifier = Modifier
                        .size(48.dp)
                        .testTag("meeting_invitation_contacts")
                        .semantics { contentDescription = "\u5237\u65b0\u8054\u7cfb\u4eba" }
                        .clickable(
                            enabled = !loading,
                            role = Role.Button,
                            onClick = onLoadContacts,
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    StitchAsset(R.drawable.stitch_23_4, Modifier.size(20.dp), tint = Ui.sub)
                }
            }
            Label(
                text = "\u9010\u4e2a\u9080\u8bf7\u8054\u7cfb\u4eba\u52a0\u5165\u5f53\u524d\u4f1a\u8bae",
                size = 13,
                lineHeight = 20,
                color = Ui.sub,
            )
        }

        // Loading and error labels are independent and can both show. The empty placeholder needs
        // neither, and a non-empty list is shown even during loading.
        if (loading) {
            Label("\u6b63\u5728\u52a0\u8f7d\u8054\u7cfb\u4eba\u2026", color = Ui.sub)
        }
        if (loadError) {
            Label(
                text = "\u8054\u7cfb\u4eba\u52a0\u8f7d\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5\u3002",
                color = Ui.red,
            )
        }
        if (!loading && !loadError && contacts.isEmpty()) {
            UiEmpty(
                title = "\u6682\u65e0\u8054\u7cfb\u4eba",
                detail = "\u6dfb\u52a0\u8054\u7cfb\u4eba\u540e\u5373\u53ef\u9080\u8bf7\u3002",
                modifier = Modifier.testTag("members"),
            )
        }
        if (contacts.isNotEmpty()) {
            UiCard {
                contacts.forEachIndexed { index, account ->
                    if (index > 0) Box(Modifier.fillMaxWidth().height(1.dp).background(Ui.line))
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .heightIn(min = 76.dp)
                            .padding(horizontal = 16.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        MeetingAvatar(
                            size = 40,
                            iconSize = 20,
                            fill = Ui.tint,
                            resource = R.drawable.stitch_23_5,
                        )
                        Label(
                            text = accountLabel(account),
                            modifier = Modifier
                                .weight(1f)
                                .padding(horizontal = 12.dp),
                            size = 16,
                            lineHeight = 24,
                        )
                        // Contact rows get an invite button only when the invitation view model
                        // exists. It is enabled only when canSend holds and contacts are neither
                        // loading nor failed.
                        if (invitationViewModel != null) {
                            val canInviteContact = invitationViewModel.snapshot.canSend &&
                                !loading &&
                                !loadError
                            // The outer box is the 48 dp touch target carrying the per-account
                            // test tag. The inner 36 dp pill turns a lighter blue when disabled.
                            Box(
                                modifier = Modifier
                                    .size(48.dp)
                                    .testTag("invitation_send_$account")
                                    .clickable(
                                        enabled = canInviteContact,
                                        role = Role.Button,
                                        onClick = { onInviteAccount(account) },
                                    ),
                                contentAlignment = Alignment.Center,
                            ) {
                                Box(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .height(36.dp)
                                        .clip(RoundedCornerShape(8.dp))
                                        .background(if (canInviteContact) Ui.blue else Color(0xFFA8C7FA)),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    Label(
                                        "\u9080\u8bf7",
                                        size = 14,
                                        lineHeight = 20,
                                        color = Color.White,
                                        weight = FontWeight.Medium,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
        // The invitation list itself comes from the view model's own content and is left out when
        // there is none.
        invitationViewModel?.let {
            MeetingInvitationsContent(it)
        }
        // The screen wires this button to canMore and moreContacts. It is disabled while contacts
        // are loading.
        if (hasMoreInvitations) {
            UiButton(
                text = "\u52a0\u8f7d\u66f4\u591a",
                tag = "meeting_invitation_more",
                enabled = !loading,
                secondary = true,
                onClick = onLoadMoreInvitations,
            )
        }
    }
}

/**
 * The when has no else and lists every MicrophoneState, so adding a constant stops this from
 * compiling until it is given a text.
 */
fun roomMicrophoneStatus(state: MicrophoneState): String = when (state) {
    MicrophoneState.OFF -> "麦克风已关闭"
    MicrophoneState.PERMISSION_PENDING -> "等待麦克风授权"
    MicrophoneState.REQUESTED_UNVERIFIED -> "已请求开启麦克风 · 采集未确认"
    MicrophoneState.DENIED -> "麦克风权限未获授权"
    MicrophoneState.STOPPING -> "正在关闭麦克风"
    MicrophoneState.STOP_UNKNOWN -> "麦克风停止结果待确认"
}

/**
 * id is used only to build the remove action's test tag. display and detail are the two text
 * lines.
 */
@Composable
private fun RoomMemberRow(id: String, display: String, detail: String, canRemove: Boolean, removeEnabled: Boolean, muted: Boolean, remove: () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth().heightIn(min = 80.dp).padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
        MeetingAvatar(40, 24)
        Column(modifier = Modifier.weight(1f).padding(start = 14.dp)) {
            Label(display, size = 16, lineHeight = 24, weight = FontWeight.Medium)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Label(detail, size = 12, lineHeight = 20, color = Ui.sub)
                if (muted) {
                    Spacer(Modifier.width(6.dp))
                    StitchAsset(R.drawable.stitch_22_6, Modifier.size(14.dp), RoomDanger)
                }
            }
        }
        // The remove action sits at the row's end and is only shown for removable members
        if (canRemove) {
            Box(modifier = Modifier.heightIn(min = 48.dp).testTag("meeting_remove_$id").clickable(enabled = removeEnabled, role = Role.Button, onClick = remove).padding(horizontal = 12.dp), contentAlignment = Alignment.Center) {
                Label("移除", size = 14, color = if (removeEnabled) RoomDanger else Ui.sub)
            }
        }
    }
}

/**
 * Runs in the sheet's ColumnScope so the chat content lays out inside the sheet column. Without a
 * text view model, a not-configured label is shown.
 */
@Composable
fun chatContent(model: MeetingViewModel, textViewModel: MeetingTextViewModel?, scope: ColumnScope) {
    with(scope) {
        if (textViewModel != null) { MeetingTextContent(textViewModel, model) }
        else Label("聊天服务暂未配置。", color = Ui.sub)
    }
}

/**
 * Circular fill with a centered tinted asset. The defaults give the light blue member avatar, and
 * contact rows pass their own fill and resource.
 */
@Composable
fun MeetingAvatar(size: Int, iconSize: Int, fill: Color = Color(0xFFEBF3FF), ink: Color = Ui.blue, resource: Int = R.drawable.stitch_22_5) {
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

/**
 * usePlatformDefaultWidth is false so the sheet can span the full screen width. Back and outside
 * dismissal both call onClose, which clears the panel.
 */
@Composable
private fun RoomLeaveSheet(title: String, onClose: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        RoomLeaveSheetContent(onClose, title, content)
    }
}

/**
 * enabled controls both clickability and colors. Disabled tools show the disabled ink on the icon
 * and the secondary ink on the label. The tinted icon background appears only when enabled and the
 * color is exactly Ui.blue, as for stop sharing and a raised hand. A resource replaces the named
 * icon.
 */
@Composable
private fun RoomTool(label: String, icon: String, tag: String, enabled: Boolean, color: Color = Ui.ink, modifier: Modifier = Modifier, iconSize: Int = 20, resource: Int? = null, action: () -> Unit) {
    Column(
        modifier
            .heightIn(min = 72.dp)
            .testTag(tag)
            .clickable(enabled, role = Role.Button, onClick = action)
            .padding(vertical = 4.dp),
        Arrangement.spacedBy(4.dp),
        Alignment.CenterHorizontally
    ) {
        Box(
            Modifier
                .width(44.dp)
                .height(36.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(if (enabled && color == Ui.blue) Ui.tint else Color.Transparent),
            contentAlignment = Alignment.Center
        ) {
            if (resource == null) UiIcon(icon, if (enabled) color else Ui.disabledInk, Modifier.size(iconSize.dp)) else {
                StitchAsset(resource, Modifier.size(iconSize.dp), if (enabled) color else Ui.disabledInk)
            }
        }
        Label(label, size = 11, lineHeight = 18, color = if (enabled) color else Ui.sub, align = TextAlign.Center)
    }
}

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
        // Full-screen scrim at 45% alpha, drawn before the panel so the panel sits on top of it.
        // Tapping it calls onDismiss.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xFF0F172A).copy(alpha = 0.45f))
                .clickable(onClick = onDismiss),
        )
        // The panel is at most 720 dp tall and scrolls beyond that. Navigation bar padding keeps
        // the last buttons above the system navigation bar.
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
            // The handle is only drawn. No drag gesture is attached to it or to the panel.
            Box(
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .width(36.dp)
                    .height(4.dp)
                    .clip(CircleShape)
                    .background(Color(0xFFE0E3E8)),
            )

            Label(
                title,
                Modifier.padding(top = 8.dp),
                22,
                30,
                weight = FontWeight.SemiBold,
            )
            // The caller's content goes under the title in the same column and inherits its 8 dp
            // spacing.
            content()
        }
    }
}
