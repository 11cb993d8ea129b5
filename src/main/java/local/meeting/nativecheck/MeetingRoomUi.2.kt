package local.meeting.nativecheck

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

private val RoomDanger = Ui.red

@Composable
fun MeetingRoomScreen(model: MeetingViewModel, onBack: () -> Unit) {
    val snapshot by model.state.collectAsState()
    val planningSnapshot by model.planningSnapshot.collectAsState()
    // While canGoBack is false this handler does not intercept back, so the press reaches other
    // back handlers instead of onBack.
    BackHandler(enabled = snapshot.canGoBack, onBack = onBack)
    val isSharing = snapshot.share != ShareState.NONE
    // Remote share content replaces the whole room column, including the local sharing panel, and
    // only in the ROOM phase.
    val isRemoteSharing =
        snapshot.phase === MeetingPhase.ROOM &&
            snapshot.remoteShare != null
    val canStopSharing = snapshot.share === ShareState.ACTIVE ||
        snapshot.share === ShareState.PAUSED ||
        snapshot.share === ShareState.RECONNECTING
    val accessibleStart =
        snapshot.phase === MeetingPhase.ROOM || snapshot.phase === MeetingPhase.ENTER_UNKNOWN ||
            snapshot.phase === MeetingPhase.EXIT_UNKNOWN || model.localMediaCleanup != null
    // accessibleStart is true in ROOM, ENTER_UNKNOWN and EXIT_UNKNOWN, and whenever a local media
    // cleanup value is present.
    val semantics = remember(snapshot.phase, accessibleStart) {
        {
            if (accessibleStart) Modifier.semantics(mergeDescendants = false) {} else Modifier
        }
    }

    // windowInsetsPadding consumes the system-bar insets, so safeDrawingPadding adds only what
    // remains, such as cutouts or the keyboard.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(Ui.page)
            .windowInsetsPadding(WindowInsets.systemBars)
            .safeDrawingPadding()
            .then(semantics())
            .testTag("active_meeting_screen"),
    ) {
        // Each measured height is remembered against what decides whether its label shows. A label
        // that leaves composition never reports size again, so the key change resets its height to
        // 0 and frees that space for the room area.
        var statusHeight by remember(snapshot.phase) { mutableIntStateOf(0) }
        var lifecycleHeight by remember(model.lifecycleMessage, snapshot.feedback) {
            mutableIntStateOf(0)
        }
        var cleanupHeight by remember(model.localMediaCleanup) { mutableIntStateOf(0) }
        val density = LocalDensity.current
        // The heights are in pixels and converted here. For example, with maxHeight 800dp and
        // labels of 60dp + 40dp, the room gets 700dp. With maxHeight 450dp and 120dp of labels,
        // the 330dp result is raised to 390dp and the column scrolls.
        val flowHeight = with(density) {
            (statusHeight + lifecycleHeight + cleanupHeight).toDp()
        }
        // The room area takes the height left by the status and message labels, but never less than 390dp.
        val roomMinimumHeight = (maxHeight - flowHeight).coerceAtLeast(390.dp)

        // Scrolling is needed because the 390dp floor can make the content taller than the screen.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            if (snapshot.phase === MeetingPhase.ROOM) {
                // In ROOM the status keeps its test tag and spoken description but has zero
                // height, so it reports 0 and takes no space from the room area.
                Box(
                    Modifier
                        .height(0.dp)
                        .onSizeChanged { size -> statusHeight = size.height }
                        .testTag("meeting_room_status")
                        .semantics(mergeDescendants = false) { contentDescription = "会议进行中" },
                )
            } else {
                val statusText = when (snapshot.phase) {
                    MeetingPhase.ROOM -> "会议进行中"
                    MeetingPhase.ENTERING -> "正在加入会议…"
                    MeetingPhase.ENTER_UNKNOWN -> "入会结果待确认"
                    MeetingPhase.EXITING -> "正在退出会议…"
                    else -> "媒体停止结果待确认，请稍候"
                }
                // onSizeChanged sits outside padding, so the reported height includes the 16dp
                // above and below the text.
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

            if (isRemoteSharing) {
                MeetingRemoteShareContent(model)
            } else {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = roomMinimumHeight)
                        .then(
                            if (isSharing) {
                                // offset moves the drawing up 8dp without changing the measured
                                // height, so the labels below do not move.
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
                    // isSharing excludes NONE, so else covers any remaining share state, STOPPING
                    // included.
                    val shareTitle = when (snapshot.share) {
                        ShareState.ACTIVE -> "正在共享屏幕"
                        ShareState.PAUSED -> "共享已暂停"
                        ShareState.RECONNECTING -> "正在恢复共享连接"
                        else -> "共享状态确认中"
                    }
                    Label(shareTitle, Modifier.padding(top = 20.dp), size = 22, lineHeight = 28, weight = FontWeight.SemiBold)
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
                    UiButton(
                        text = "停止共享",
                        modifier = Modifier.width(176.dp),
                        testTag = "meeting_stop_share",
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
                            Label(
                                accountLabel(snapshot.principalId.orEmpty()) + "（我）",
                                size = 15,
                                lineHeight = 22,
                                weight = FontWeight.Medium,
                            )
                            Spacer(Modifier.width(6.dp))
                            // Only REQUESTED_UNVERIFIED shows the plain mic icon. Every other
                            // state, REQUESTING included, shows the muted icon in the danger
                            // color.
                            UiIcon(
                                if (snapshot.microphone == MicrophoneState.REQUESTED_UNVERIFIED) "mic" else "muted",
                                if (snapshot.microphone == MicrophoneState.REQUESTED_UNVERIFIED) Ui.sub else RoomDanger,
                                Modifier.size(16.dp),
                            )
                        }
                        // The "sending" text needs both a requested microphone and a positive sent
                        // bitrate. At 0 kbps the generic status text is shown.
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

            // Nulls and empty strings are dropped, and distinct keeps one copy when feedback and
            // the lifecycle message carry the same text. An empty list joins to "", which takeIf
            // turns into null, so no label is drawn.
            listOfNotNull(
                snapshot.feedback,
                model.lifecycleMessage.takeIf(String::isNotEmpty),
                planningSnapshot.message.takeIf {
                    // The planning message shows only while a change is unconfirmed or the
                    // controls are not yet verified.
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
            if (model.localMediaCleanup != null) {
                // Only the exact value "CONFIRMED" counts as stopped. Any other non-null value
                // shows the in-progress text.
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

fun roomMicrophoneStatus(state: MicrophoneState): String = when (state) {
    MicrophoneState.OFF -> "麦克风已关闭"
    MicrophoneState.REQUESTING -> "麦克风正在开启…"
    MicrophoneState.REQUESTED_UNVERIFIED -> "麦克风已开启，正在等待发送声音"
    MicrophoneState.FAILED -> "麦克风开启未确认，可重试"
    else -> "麦克风状态确认中"
}
