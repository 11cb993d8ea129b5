/*
 * Renders the remote screen-share panel of a meeting: an inline preview stage, a picker row for
 * each offered share, a stop button, and a full-screen dialog with pinch, drag and fit controls.
 * Everything is read from the model's remote-share state and snapshot, and user actions go back
 * through the model's watch and stop calls. One native video view is created per model and context
 * and handed to a hosts object, which supplies the preview and full-screen containers. Binding
 * that view to the model follows room membership, and the hosts' full-screen mode follows a local
 * flag that is only honoured while expanding is allowed.
 */
package local.meeting.nativecheck

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.zIndex

import com.tencent.rtmp.ui.TXCloudVideoView

/**
 * Draws the share panel for the given model and, while full-screen is active, a dialog over it; it
 * has no return value and changes the model only through bind, unbind, watch and stop calls.
 */
@Composable
internal fun MeetingRemoteShareContent(model: MeetingViewModel) {
    val state = model.remoteShares
    val selected = state.selected
    val inRoom = model.snapshot.phase == MeetingPhase.ROOM
    // Expanding requires being in the room, having a selection, and a status of RECEIVING or
    // PLAYING; for example, DISCONNECTED with a selection still present gives false.
    val canExpand = inRoom &&
        selected != null &&
        ("RECEIVING" == state.status || "PLAYING" == state.status)
    val context = LocalContext.current
    // A single native view is kept for as long as model and context stay the same, so preview and
    // full-screen share one video surface instead of creating a second one.
    val videoView = remember(model, context) { TXCloudVideoView(context) }
    val hosts = remember(videoView) { RemoteShareViewHosts(videoView) }
    // Keyed on selected, so choosing another offer recreates the flag as false and leaves
    // full-screen.
    var fullscreen by remember(selected, model) { mutableStateOf(false) }
    // Clears the flag once expanding becomes impossible, so it does not come back by itself when
    // expanding is allowed again.
    LaunchedEffect(canExpand) { if (!canExpand) fullscreen = false }
    // Because inRoom is a key, leaving the room disposes the old effect, which unbinds with the
    // captured true value, and the restarted effect neither binds nor later unbinds.
    DisposableEffect(model, videoView, inRoom) {
        if (inRoom) model.bindRemoteShareView(videoView)
        onDispose { if (inRoom) model.unbindRemoteShareView(videoView) }
    }
    val fullscreenActive = fullscreen && canExpand
    // Switching from true to false first runs the old effect's dispose, which calls
    // showFullscreen(false), and then the new effect, which calls it again; a false effect that
    // leaves the composition does nothing more.
    DisposableEffect(hosts, fullscreenActive) {
        hosts.showFullscreen(fullscreenActive)
        onDispose { if (fullscreenActive) hosts.showFullscreen(false) }
    }
    // Back only exits full-screen while it is active, so at other times the back press goes to
    // other handlers.
    BackHandler(enabled = fullscreenActive) { fullscreen = false }

    if (fullscreenActive) {
        val playbackStatus = state.status
        // Fit mode starts as true for each selection, and the fit button toggles it.
        var contain by remember(selected) { mutableStateOf(true) }
        // Stays IntSize.Zero until the zoom box first reports its size, and base is computed from
        // whatever value is current.
        var viewport by remember { mutableStateOf(IntSize.Zero) }
        val imageSize = IntSize(state.width, state.height)
        val base = RemoteShareZoom.baseScale(viewport, imageSize, contain)
        // Any change to selection, viewport, stream size or fit mode replaces the zoom with a
        // fresh one at the new base scale, so rotating the screen or toggling fit drops the user's
        // pan and pinch.
        var zoom by remember(selected, viewport, imageSize, contain) { mutableStateOf(RemoteShareZoom(base)) }
        Dialog(
            onDismissRequest = { fullscreen = false },
            properties = DialogProperties(
                dismissOnClickOutside = false,
                usePlatformDefaultWidth = false,
                decorFitsSystemWindows = false,
            ),
        ) {
            RemoteShareImmersiveDialog()
            Box(modifier = Modifier.fillMaxSize().background(Color.Black).testTag("meeting_remote_fullscreen")) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .clipToBounds()
                        .onSizeChanged { viewport = it },
                    contentAlignment = Alignment.Center,
                ) {
                    // Simulated sessions never attach the native view and show only the
                    // placeholder label.
                    if (!model.snapshot.simulated) {
                        // The factory hands over the hosts' full-screen container, and update
                        // reapplies the current zoom whenever a recomposition reads a new zoom
                        // value.
                        AndroidView(
                            factory = { hosts.fullscreen },
                            modifier = Modifier.fillMaxSize(),
                            update = { hosts.applyZoom(zoom) },
                        )
                    }
                    // The label covers every case except real, non-simulated playback: PLAYING
                    // while simulated still shows it, and RECEIVING while not simulated shows the
                    // loading text.
                    if (!(playbackStatus == "PLAYING" && !model.snapshot.simulated)) {
                        Label(
                            if (model.snapshot.simulated) "模拟画面 · 未接收真实屏幕" else "正在加载共享画面…",
                            color = Color.White,
                            size = 12,
                            lineHeight = 18,
                        )
                    }
                    val zoomModifier = Modifier
                        .matchParentSize()
                        .testTag("meeting_remote_zoom_surface")
                        .semantics {
                            contentDescription = if (contain) "铺满屏幕，拖动查看被裁剪区域" else "完整画面，双击放大"
                            // Zoom is reported relative to the base scale, so scale 1.5 with base
                            // 0.75 is announced as 200%, and a fresh or reset zoom reads 100%.
                            stateDescription = "${(zoom.scale / base * 100f).toInt()}%"
                        }
                    // The keys are exactly the inputs of base. The gesture lambdas restart
                    // whenever base changes and never clamp against a stale minimum.
                    // The later detector in the chain sees each event first. The pinch detector is
                    // last, so a pinch's first finger never passes the drag slop first and cancels
                    // the pinch; a one-finger drag pans through it as well.
                    Box(
                        modifier = zoomModifier
                            .pointerInput(viewport, imageSize, contain) {
                                // Drag pans the zoomed picture.
                                detectDragGestures { change, dragAmount ->
                                    change.consume()
                                    // Dragging changes only the offset and leaves the scale as it
                                    // is.
                                    zoom = RemoteShareZoom(zoom.scale, zoom.offset + dragAmount)
                                }
                            }
                            .pointerInput(viewport, imageSize, contain) {
                                // Pinch zoom, never below the base scale.
                                detectTransformGestures { _, pan, gestureZoom, _ ->
                                    zoom = RemoteShareZoom((zoom.scale * gestureZoom).coerceAtLeast(base), zoom.offset + pan)
                                }
                            },
                    )
                }
                // zIndex 1 draws the bar above the gesture surface, which comes earlier in this
                // Box, so the bar's buttons are on top of it.
                Row(
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .fillMaxWidth()
                        .zIndex(1f)
                        .windowInsetsPadding(WindowInsets.safeDrawing)
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Label(
                        "共享屏幕",
                        modifier = Modifier
                            .weight(1f)
                            .background(Color.Black.copy(alpha = 0.55f), RoundedCornerShape(6.dp))
                            .padding(6.dp),
                        color = Color.White,
                        bold = true,
                    )
                    // The fit button toggles contain, which changes base and, through the zoom
                    // key, resets the zoom.
                    Spacer(Modifier.width(8.dp))
                    Box(
                        modifier = Modifier
                            .heightIn(min = 48.dp)
                            .testTag("meeting_remote_fit")
                            .background(Color.Black.copy(alpha = 0.55f), RoundedCornerShape(6.dp))
                            .clickable(role = Role.Button) { contain = !contain }
                            .padding(horizontal = 10.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Label(if (contain) "完整画面" else "铺满屏幕", color = Color.White, size = 14)
                    }
                    Spacer(Modifier.width(6.dp))
                    Box(
                        modifier = Modifier
                            .heightIn(min = 48.dp)
                            .testTag("meeting_remote_reset")
                            .background(Color.Black.copy(alpha = 0.55f), RoundedCornerShape(6.dp))
                            .clickable(role = Role.Button) { zoom = RemoteShareZoom(base) }
                            .padding(horizontal = 10.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Label("复位", color = Color.White)
                    }
                    Spacer(Modifier.width(6.dp))
                    Box(
                        modifier = Modifier
                            .heightIn(min = 48.dp)
                            .testTag("meeting_remote_fullscreen_close")
                            .background(Color.Black.copy(alpha = 0.55f), RoundedCornerShape(6.dp))
                            .clickable(role = Role.Button) { fullscreen = false }
                            .padding(horizontal = 10.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Label("退出全屏", color = Color.White)
                    }
                }
                // Bottom hint floats above the gesture surface, inside the safe-drawing insets,
                // and its text follows the current fit mode.
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .zIndex(1f)
                        .windowInsetsPadding(WindowInsets.safeDrawing)
                        .padding(12.dp)
                        .background(Color.Black.copy(alpha = 0.55f), RoundedCornerShape(16.dp))
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Label(
                        if (contain) "已铺满 · 拖动查看 · 双击放大" else "完整画面 · 双击放大",
                        color = Color.White,
                        size = 12,
                        lineHeight = 18,
                    )
                }
            }
        }
    }

    // The inline panel is drawn on every recomposition, whether or not the full-screen dialog is
    // open.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .padding(top = 12.dp, bottom = 16.dp)
            .testTag("meeting_remote_panel"),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            UiIcon("share", Ui.blue, Modifier.size(20.dp))
            Spacer(Modifier.width(10.dp))
            Column {
                // The sharer is named only when exactly one member carries the selected media id.
                val title = state.selected?.let { mediaUserId ->
                    model.lifecycleState?.members?.singleOrNull { it.mediaUserId == mediaUserId }?.principalId
                        ?.let { accountLabel(it) + " 的屏幕" }
                }
                Label(title ?: "共享屏幕", size = 15, lineHeight = 20, weight = FontWeight.Medium)
                // Known statuses have fixed texts, and any other status, including an empty one,
                // falls back to text that depends on whether the user is still in the room.
                val statusText = when (state.status) {
                    "STOP_UNKNOWN" -> "远端观看清理未确认 · 暂不可继续"
                    "RECEIVING" -> "正在加载共享画面…"
                    "PLAYING" -> "正在观看共享屏幕"
                    "DISCONNECTED" -> "连接中断 · 已停止观看"
                    else -> if (inRoom) "有成员共享时，选择屏幕观看。" else "已移除远端视图，等待退出结果。"
                }
                // A polite live region lets accessibility services announce status changes without
                // interrupting other speech.
                Label(
                    statusText,
                    modifier = Modifier
                        .padding(top = 4.dp)
                        .testTag("meeting_remote_status")
                        .semantics { liveRegion = LiveRegionMode.Polite },
                    size = 12,
                    lineHeight = 18,
                    color = Ui.sub,
                )
            }
        }
        // The stage keeps a 1.6 width-to-height ratio, with rounded corners clipping the native
        // preview.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1.6f)
                .clip(RoundedCornerShape(16.dp))
                .border(1.dp, Ui.line, RoundedCornerShape(16.dp))
                .background(Color(0xFF252A32)),
            contentAlignment = Alignment.Center,
        ) {
            // Outside the room the preview container is not composed at all, which matches the
            // view being unbound at that point.
            if (inRoom) {
                if (!model.snapshot.simulated) {
                    AndroidView(factory = { hosts.preview }, modifier = Modifier.fillMaxSize())
                }
            }
            // DISCONNECTED gets its own unavailable text; any other status apart from real
            // playback shows the loading text.
            if (!(state.status == "PLAYING" && !model.snapshot.simulated)) {
                Label(
                    if (model.snapshot.simulated) {
                        "模拟画面 · 未接收真实屏幕"
                    } else if (state.status == "DISCONNECTED") {
                        "共享画面暂不可用"
                    } else {
                        "正在加载共享画面…"
                    },
                    size = 12,
                    lineHeight = 18,
                    color = Color.White,
                )
            }
            // The expand hint appears only when a tap on the stage would actually open
            // full-screen.
            if (canExpand) {
                Label(
                    "点击全屏",
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(8.dp)
                        .background(Color.Black.copy(alpha = 0.65f), RoundedCornerShape(4.dp))
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                    size = 12,
                    lineHeight = 18,
                    color = Color.White,
                )
            }
            // A transparent layer covering the whole stage takes the taps, and its click is
            // disabled unless canExpand is true.
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .testTag("meeting_remote_stage")
                    .clickable(enabled = canExpand, onClickLabel = "全屏观看共享画面", role = Role.Button) {
                        fullscreen = true
                    }
                    .semantics { contentDescription = "远端共享画面" },
            )
        }
        // The index supplies both the fallback name and a stable test tag for each row.
        state.offers.forEachIndexed { index, offer ->
            // A single offer that is already being watched needs no picker row.
            if (!(state.offers.size <= 1 && state.selected == offer)) {
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // Without exactly one matching member, the row falls back to a numbered
                    // participant, so the third offer reads "参会者 3".
                    val name = model.lifecycleState?.members?.singleOrNull { it.mediaUserId == offer }?.principalId
                        ?.let { accountLabel(it) } ?: "参会者 ${index + 1}"
                    Label("$name 的屏幕", modifier = Modifier.weight(1f))
                    // Watching needs the room, an offer other than the current selection, and a
                    // status outside DISCONNECTED and STOP_UNKNOWN; the selected row stays
                    // disabled and shows the chosen text.
                    RemoteShareAction(
                        text = if (state.selected == offer) "已选择" else "观看",
                        tag = "meeting_remote_watch_$index",
                        enabled = inRoom &&
                            state.selected != offer &&
                            !listOf("DISCONNECTED", "STOP_UNKNOWN").contains(state.status),
                        onClick = { model.watchRemoteShare(offer) },
                    )
                }
            }
        }
        // The stop control and its note are shown only while some share is selected.
        if (state.selected != null) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The click is wired straight to the model's stop call, and inRoom is passed
                // alongside it.
                UiButton(
                    "停止观看",
                    "meeting_remote_stop",
                    inRoom,
                    true,
                    modifier = Modifier.width(200.dp),
                    radius = 9,
                    textSize = 15,
                    textLine = 22,
                    textColor = Ui.blue,
                    onClick = model::stopWatchingRemoteShare,
                )
                Label("仅停止在本机观看，不影响对方共享。", size = 12, lineHeight = 18, color = Ui.sub)
            }
        }
    }
}

/**
 * Draws a pill-shaped action with a minimum height of 48 dp, grey with muted text when disabled,
 * and blue with white bold text when enabled.
 */
@Composable
private fun RemoteShareAction(text: String, tag: String, enabled: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .heightIn(min = 48.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(if (enabled) Ui.blue else Color(0xFFE0E3E5))
            .testTag(tag)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) { Label(text, color = if (enabled) Color.White else Ui.sub, bold = true) }
}
