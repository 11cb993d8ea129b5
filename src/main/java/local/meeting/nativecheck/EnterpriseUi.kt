/*
 * Builds the shared Compose pieces for the app's screens: icons picked by a string key, buttons,
 * headers, cards, avatars, empty states, bottom sheets shown in dialogs, and two full-screen
 * result screens. The larger pieces are made from the smaller ones. UiSheet and UiResult use
 * UiHeader-style rows, UiIcon and UiEmpty, and every button goes through UiButton, so its colour
 * and size rules hold everywhere. Each function reads only its arguments and the values it
 * references from Ui and R. UiButton's focus flag is the only state kept between recompositions,
 * and a dialog window is touched only through UiDialogDim's side effect.
 */
package local.meeting.nativecheck

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider

@Composable
fun UiIcon(kind: String, color: Color = Ui.blue, modifier: Modifier = Modifier.size(24.dp)) {
    // Several keys share one drawable ("add" and "person_add", "cancel" and "close", "message" and
    // "chat"). Any key not listed, including a misspelling, falls through to the same asset as
    // "document" and does not fail.
    val asset = when (kind) {
        "join" -> R.drawable.stitch_19_5
        "invitation" -> R.drawable.stitch_2_3
        "person" -> R.drawable.stitch_19_2
        "settings" -> R.drawable.stitch_19_3
        "person_add" -> R.drawable.stitch_19_4
        "lock" -> R.drawable.stitch_10_1
        "shield" -> R.drawable.stitch_13_6
        "refresh" -> R.drawable.stitch_19_6
        "add" -> R.drawable.stitch_19_4
        "check" -> R.drawable.stitch_26_2
        "cancel" -> R.drawable.stitch_24_4
        "close" -> R.drawable.stitch_24_4
        "mic" -> R.drawable.stitch_13_4
        "muted" -> R.drawable.stitch_21_4
        "share" -> R.drawable.stitch_21_5
        "share_stop" -> R.drawable.stitch_28_5
        "members" -> R.drawable.stitch_21_6
        "message" -> R.drawable.stitch_21_7
        "chat" -> R.drawable.stitch_21_7
        "video" -> R.drawable.stitch_26_1
        "leave" -> R.drawable.stitch_21_8
        "document" -> R.drawable.stitch_9_4
        "back" -> R.drawable.stitch_13_2
        "chevron_right" -> R.drawable.stitch_13_9
        "chevron_up" -> R.drawable.stitch_13_5
        "info" -> R.drawable.stitch_17_7
        "history" -> R.drawable.stitch_17_3
        else -> R.drawable.stitch_9_4
    }
    // The chosen resource, the caller's modifier (24dp by default) and the tint are passed
    // unchanged to StitchAsset.
    StitchAsset(asset, modifier, color)
}

@Composable
fun UiButton(
    text: String,
    tag: String,
    enabled: Boolean = true,
    secondary: Boolean = false,
    danger: Boolean = false,
    modifier: Modifier = Modifier,
    radius: Int = 12,
    minHeight: Int = 48,
    textSize: Int = 16,
    textLine: Int = 24,
    textWeight: FontWeight = FontWeight.Medium,
    fill: Color? = null,
    textColor: Color? = null,
    borderColor: Color? = null,
    onClick: () -> Unit,
) {
    // The danger flag only changes this accent, so it affects the fill of a primary button and the
    // text of a secondary one.
    val accent = if (danger) Ui.red else Ui.blue
    // Remembered per button, so the focus border outlasts recompositions until onFocusChanged
    // reports a change.
    var focused by remember { mutableStateOf(false) }
    // Radii below 12 are raised to 12, so SessionExpiredScreen's radius = 9 is drawn as 12dp.
    val shape = RoundedCornerShape(radius.coerceAtLeast(12).dp)
    // An explicit fill wins over the secondary and accent choices, but only while the button is
    // enabled.
    val baseFill = when {
        fill != null -> fill
        secondary -> Ui.surface
        else -> accent
    }
    // When disabled, a secondary button keeps Ui.surface and any other button gets Ui.disabled,
    // whatever fill was passed.
    val resolvedBackground = if (enabled) baseFill else if (secondary) Ui.surface else Ui.disabled
    // Focus takes priority over a caller's borderColor. A primary button with no borderColor gets
    // a border only while focused.
    val resolvedBorder = when {
        focused -> Ui.ink
        borderColor != null -> borderColor
        secondary -> Ui.line
        else -> null
    }
    // Disabled wins over textColor, so a disabled button always shows Ui.disabledInk.
    val resolvedText = when {
        !enabled -> Ui.disabledInk
        textColor != null -> textColor
        secondary -> accent
        else -> Color.White
    }
    // The caller's modifier comes first, so padding passed in (such as 24.dp in UiResult) acts as
    // an outer margin, outside the clip, the background and the click area. The inner 16/12dp
    // padding comes after clickable, so taps on it still count.
    Box(
        modifier
            .fillMaxWidth()
            .heightIn(min = minHeight.coerceAtLeast(48).dp)
            .onFocusChanged { focused = it.isFocused }
            .clip(shape)
            .background(resolvedBackground)
            .then(
                if (resolvedBorder != null) Modifier.border(1.dp, resolvedBorder, shape)
                else Modifier
            )
            .testTag(tag)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Text size and line height are used as given. Only radius and minHeight are clamped.
        Label(
            text, size = textSize, lineHeight = textLine,
            color = resolvedText, weight = textWeight,
        )
    }
}

@Composable
fun UiHeader(
    title: String,
    back: (() -> Unit)? = null,
    action: @Composable (() -> Unit)? = null,
) {
    // The minimum height of 64dp lets a taller title or action grow the bar rather than clip it.
    Row(
        Modifier
            .fillMaxWidth()
            .background(Ui.surface)
            .heightIn(min = 64.dp)
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The back target is a fixed 48dp square, so it stays the same size whatever the icon size
        // is.
        if (back != null) {
            Box(
                Modifier
                    .size(48.dp)
                    .clickable(role = Role.Button, onClick = back)
                    .semantics { contentDescription = "返回" },
                contentAlignment = Alignment.Center,
            ) { UiIcon("back", Ui.ink) }
        } else {
            // With no back button, only an 8dp gap sits before the title, so the title starts near
            // the edge.
            Spacer(Modifier.width(8.dp))
        }
        // The weighted box takes all width left over, which keeps the title start-aligned and
        // pushes any action to the end.
        Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
            Label(
                title,
                size = 20,
                lineHeight = 28,
                weight = FontWeight.SemiBold,
                modifier = Modifier.semantics { heading() },
            )
        }
        // The 48dp spacer mirrors the back button only when there is no action. With an action,
        // that composable sets the right side's width.
        if (action != null) action() else if (back != null) Spacer(Modifier.width(48.dp))
    }
}

@Composable
fun UiCard(
    modifier: Modifier = Modifier,
    radius: Int = 16,
    padding: Int = 20,
    spacing: Int = 12,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The same rounded shape is used for the clip and the border. The inner padding comes last, so
    // the content sits inside the border.
    Column(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(radius.dp))
            .background(Ui.surface)
            .border(1.dp, Ui.line, RoundedCornerShape(radius.dp))
            .padding(padding.dp),
        verticalArrangement = Arrangement.spacedBy(spacing.dp),
        content = content,
    )
}

@Composable
fun UiAvatar(id: String, modifier: Modifier = Modifier) {
    // Always shows the same "person" icon on a tinted circle at a fixed 44dp.
    Box(
        modifier
            .size(44.dp)
            .clip(CircleShape)
            .background(Ui.tint),
        contentAlignment = Alignment.Center,
    ) {
        UiIcon("person", color = Ui.blue)
    }
}

@Composable
fun UiEmpty(title: String, detail: String = "", icon: String = "message", modifier: Modifier = Modifier) {
    // Columns are centred horizontally, and the 12dp spacing applies between the icon box, the
    // title and the optional detail.
    Column(
        modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Box(
            Modifier
                .size(72.dp)
                .clip(RoundedCornerShape(20.dp))
                .background(Ui.tint),
            contentAlignment = Alignment.Center,
        ) {
            UiIcon(icon, modifier = Modifier.size(32.dp))
        }
        Label(title, size = 18, lineHeight = 26, bold = true)
        // An empty detail removes the second label entirely, including its 12dp spacing, rather
        // than leaving a blank line.
        if (detail.isNotEmpty()) {
            Label(detail, size = 13, lineHeight = 21, color = Ui.sub)
        }
    }
}

@Composable
fun UiDialogDim(amount: Float) {
    // Looks up the dialog window through the composition view's parent. Outside a Dialog the cast
    // gives null and the call does nothing.
    val window = ((LocalView.current.parent as? DialogWindowProvider)?.window)
    // SideEffect runs after every successful composition, so the dim amount is set again on each
    // recomposition and stays at the given value.
    SideEffect { window?.setDimAmount(amount) }
}

@Composable
fun UiSheet(
    title: String,
    onClose: () -> Unit,
    fillHeight: Boolean = false,
    scrollContent: Boolean = true,
    topOffset: Int? = null,
    contentPadding: Int = 20,
    spacing: Int = 12,
    titleWeight: FontWeight = FontWeight.Medium,
    back: Boolean = false,
    radius: Int = 24,
    background: Color = Ui.bg,
    backResource: Int? = null,
    minHeight: Int = 0,
    horizontalPadding: Int = contentPadding,
    verticalPadding: Int = contentPadding,
    titleSize: Int = 18,
    showDivider: Boolean = true,
    iconRes: Int? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // usePlatformDefaultWidth = false lets the sheet span the full screen width instead of the
    // platform's dialog width.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        UiDialogDim(0.45f)
        // BoxWithConstraints exposes maxHeight for the topOffset sizing. Bottom-centre alignment
        // makes the sheet rise from the bottom edge.
        BoxWithConstraints(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
            // A full-size clickable layer drawn first, under the sheet, so a tap on the dimmed
            // area above the sheet calls onClose.
            Box(Modifier.fillMaxSize().clickable(onClick = onClose))
            // topOffset takes priority over fillHeight, and the default caps the height at 720dp.
            // For example, maxHeight 800dp with topOffset 120 gives 680dp, while maxHeight 240dp
            // with topOffset 120 gives 120dp, which is raised to the 160dp floor.
            val heightModifier = when {
                topOffset != null -> Modifier.height((maxHeight - topOffset.dp).coerceAtLeast(160.dp))
                fillHeight -> Modifier.fillMaxHeight(0.88f)
                else -> Modifier.heightIn(max = 720.dp)
            }
            Column(
                Modifier
                    .fillMaxWidth()
                    .imePadding()
                    .then(heightModifier)
                    .heightIn(min = minHeight.dp)
                    .clip(RoundedCornerShape(topStart = radius.dp, topEnd = radius.dp))
                    .background(background)
                    // Takes the sheet's own taps, so a tap on its title or padding never reaches
                    // the dismiss layer under it.
                    .pointerInput(Unit) {}
                    .navigationBarsPadding(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Title bar: a 48dp target or spacer on each side keeps the title centred whether
                // back or close is shown.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .background(Ui.surface)
                        .heightIn(min = 64.dp)
                        .padding(horizontal = 12.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Back mode uses onClose for the left button. Its icon comes from backResource
                    // first, then iconRes, then the default back icon.
                    if (back) {
                        Box(
                            Modifier
                                .size(48.dp)
                                .testTag("panel_back")
                                .clickable(role = Role.Button, onClick = onClose)
                                .semantics { contentDescription = "返回" },
                            contentAlignment = Alignment.Center,
                        ) { if (backResource != null) StitchAsset(backResource, Modifier.size(24.dp), Ui.ink) else if (iconRes != null) StitchAsset(iconRes, Modifier.size(24.dp), Ui.ink) else UiIcon("back", Ui.ink) }
                    } else {
                        Spacer(Modifier.width(48.dp))
                    }
                    Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                        // The line height is 1.5 times titleSize, using integer division. 18 gives
                        // 27, and 17 gives 25 because the remainder is dropped.
                        Label(title, size = titleSize, lineHeight = titleSize * 3 / 2, weight = titleWeight)
                    }
                    if (back) {
                        Spacer(Modifier.width(48.dp))
                    } else {
                        // Close mode puts the same onClose on a right-hand button. It uses iconRes
                        // if given, else the close icon at 20dp.
                        Box(
                            Modifier
                                .size(48.dp)
                                .testTag("panel_close")
                                .clickable(role = Role.Button, onClick = onClose)
                                .semantics { contentDescription = "关闭" },
                            contentAlignment = Alignment.Center,
                        ) { if (iconRes != null) StitchAsset(iconRes, Modifier.size(20.dp), Ui.sub) else UiIcon("close", color = Ui.sub, modifier = Modifier.size(20.dp)) }
                    }
                }
                if (showDivider) Box(Modifier.fillMaxWidth().height(1.dp).background(Ui.line))
                // Scrolling content gets the padding inside the scroll, so the padding scrolls
                // along with the content.
                val contentModifier = if (scrollContent) {
                    Modifier
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = horizontalPadding.dp, vertical = verticalPadding.dp)
                } else {
                    // Non-scrolling content fills the height left under the title bar. No
                    // horizontal or vertical padding is applied here, so the content must pad
                    // itself.
                    Modifier
                        .weight(1f)
                        .fillMaxWidth()
                }
                // spacing is used between the content's children in both modes.
                Column(
                    modifier = contentModifier,
                    verticalArrangement = Arrangement.spacedBy(spacing.dp),
                    content = content,
                )
            }
        }
    }
}

@Composable
fun UiResult(
    title: String,
    detail: String,
    button: String,
    onBack: () -> Unit,
    tag: String = "result_return",
    enabled: Boolean = true,
) {
    // Back is always intercepted; it only leaves the screen while enabled.
    BackHandler {
        // While disabled, Back is consumed and does nothing, which matches the disabled button.
        if (enabled) onBack()
    }
    // The safe-drawing insets keep the header and button clear of the system bars and cutouts.
    Column(
        Modifier
            .fillMaxSize()
            .background(Ui.bg)
            .windowInsetsPadding(WindowInsets.safeDrawing),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The same title appears in the header and again as the empty-state heading.
        UiHeader(title)
        // The 0.6 and 1 weights split the free height, so 0.6/1.6 of it (37.5%) lies above the
        // message. The message therefore sits above centre.
        Spacer(Modifier.weight(0.6f))
        UiEmpty(title, detail)
        Spacer(Modifier.weight(1f))
        // The 24dp padding goes around the button as a margin, because UiButton applies the
        // caller's modifier before its own clip.
        UiButton(
            button,
            tag,
            enabled = enabled,
            modifier = Modifier.padding(24.dp),
            onClick = onBack,
        )
    }
}

@Composable
fun SessionExpiredScreen(onBack: () -> Unit) {
    // Unlike UiResult, Back always calls onBack, since this screen has no disabled state.
    BackHandler(onBack = onBack)
    Column(
        Modifier
            .fillMaxSize()
            .background(Ui.bg)
            .windowInsetsPadding(WindowInsets.safeDrawing),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // A fixed 56dp header with a centred title, rather than the start-aligned title of
        // UiHeader.
        Box(
            Modifier
                .fillMaxWidth()
                .height(56.dp)
                .background(Ui.surface),
            contentAlignment = Alignment.Center,
        ) {
            Label(
                "登录状态",
                size = 18,
                lineHeight = 27,
                weight = FontWeight.Medium,
                modifier = Modifier.semantics { heading() },
            )
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(Ui.line))
        // The weighted box takes all height between the divider and the button. Its content is
        // centred and then lifted 32dp by the offset.
        Box(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(horizontal = 24.dp),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                Modifier.offset(y = (-32).dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top,
            ) {
                Box(
                    Modifier
                        .size(72.dp)
                        .clip(CircleShape)
                        .background(Ui.tint),
                    contentAlignment = Alignment.Center,
                ) {
                    // The icon is tinted with Ui.blue at 34dp inside a 72dp circle.
                    StitchAsset(R.drawable.stitch_10_1, Modifier.size(34.dp), Ui.blue)
                }
                Label(
                    "登录状态已失效",
                    size = 24,
                    lineHeight = 36,
                    weight = FontWeight.Medium,
                    modifier = Modifier.padding(top = 24.dp),
                )
                Label(
                    "请重新登录后继续使用。",
                    size = 15,
                    lineHeight = 24,
                    color = Ui.sub,
                    modifier = Modifier.padding(top = 12.dp),
                )
            }
        }
        // Uses the same "result_return" test tag as UiResult's default. radius = 9 is raised to 12
        // by UiButton.
        UiButton(
            "返回登录",
            "result_return",
            modifier = Modifier.padding(start = 24.dp, top = 8.dp, end = 24.dp, bottom = 40.dp),
            radius = 9,
            minHeight = 48,
            textSize = 17,
            textLine = 26,
            textWeight = FontWeight.Medium,
            onClick = onBack,
        )
    }
}
