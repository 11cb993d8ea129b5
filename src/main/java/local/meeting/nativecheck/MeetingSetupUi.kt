/*
 * Builds the Compose screens for joining a meeting. MeetingSetupPage is the shared scaffold: a
 * title bar with back handling, a divider, a scrolling content area and a footer pinned to the
 * bottom. MeetingSetupField is a labelled single-line input. The two microphone notes and both
 * pages are built on these pieces. MeetingJoinPage and MeetingPrejoinPage read state from
 * MeetingViewModel, such as snapshot, planningSnapshot, lifecycleBusy and lifecycleMessage, and
 * send user actions back through model.edit, model.lookupAndJoin and model.join.
 */
package local.meeting.nativecheck

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Stacks four parts in one full-screen Column: the bar, a 1dp divider, the content and the footer.
 * Only the content area has weight(1f), so it takes the leftover height and scrolls, while the bar
 * and footer keep their own sizes. The Column is padded for safe-drawing and IME insets, so the
 * footer stays above the system bars and the on-screen keyboard.
 */
@Composable
fun MeetingSetupPage(
    title: String,
    onBack: () -> Unit,
    footer: @Composable ColumnScope.() -> Unit,
    contentTop: Int = 16,
    navPadding: Int = 8,
    titleWeight: FontWeight = FontWeight.SemiBold,
    navBorder: Color = Color(0xFFF3F4F6),
    footerGap: Int = 8,
    footerTop: Int = 8,
    footerBottom: Int = 12,
    backAsset: Int = R.drawable.stitch_20_1,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Routes the system back gesture to the same onBack as the on-screen back button, so both ways
    // out of the page behave the same.
    BackHandler(onBack = onBack)
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Ui.bg)
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .imePadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Ui.surface)
                .heightIn(min = 64.dp)
                .padding(horizontal = navPadding.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Wraps the 24dp back icon in a 48dp clickable box with a button role and a content
            // description. This gives the icon a larger touch target and lets accessibility
            // services read it.
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .testTag("meeting_back")
                    .clickable(role = Role.Button, onClick = onBack)
                    .semantics { contentDescription = "返回" },
                contentAlignment = Alignment.Center,
            ) {
                StitchAsset(backAsset, modifier = Modifier.size(24.dp), tint = Ui.ink)
            }
            // The title box takes all width left between the back button and the trailing spacer,
            // and its text is aligned to the start.
            Box(
                modifier = Modifier.weight(1f),
                contentAlignment = Alignment.CenterStart,
            ) {
                Label(title, size = 20, lineHeight = 28, weight = titleWeight)
            }
            // Holds a 48dp gap at the end of the bar, the same width as the back button box.
            Spacer(Modifier.width(48.dp))
        }
        Box(
            Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(navBorder)
        )
        // Modifiers placed after verticalScroll act on the scrolled content, so the 24dp bottom
        // padding scrolls with the content rather than sitting fixed at the edge.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(start = 20.dp, top = contentTop.dp, end = 20.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
            content = content,
        )
        // Footer padding has floors of 12dp at the top and 16dp at the bottom. With the defaults
        // of 8 and 12, the footer gets 12dp and 16dp, so a caller can make this padding larger but
        // never smaller than the floors.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Ui.surface)
                .padding(
                    start = 20.dp,
                    top = footerTop.coerceAtLeast(12).dp,
                    end = 20.dp,
                    bottom = footerBottom.coerceAtLeast(16).dp,
                ),
            verticalArrangement = Arrangement.spacedBy(footerGap.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            content = footer,
        )
    }
}

/**
 * A stateless input. It always shows the value the caller passes in and hands each edit to change,
 * so the caller must store the edit and pass it back, or the text will not update. The label text
 * is also used as the field's content description for accessibility.
 */
@Composable
fun MeetingSetupField(
    label: String,
    tag: String,
    value: String,
    hint: String,
    enabled: Boolean = true,
    fieldHeight: Int = 52,
    labelGap: Int = 4,
    labelLine: Int = 21,
    labelColor: Color = Ui.ink,
    labelWeight: FontWeight = FontWeight.Normal,
    hintColor: Color = Ui.sub,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    change: (String) -> Unit,
) {
    // Focus state is remembered per tag, so a field given a different tag starts out unfocused.
    var focused by remember(tag) { mutableStateOf(false) }
    // The gap between label and field is at least 8dp, so the default labelGap of 4 becomes 8dp.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(labelGap.coerceAtLeast(8).dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Label(
            text = label,
            size = 14,
            lineHeight = labelLine,
            color = labelColor,
            weight = labelWeight,
        )
        // The minimum height has a floor of 56dp, so the default of 52 becomes 56dp. The focused
        // flag set by onFocusChanged is passed to nativeFieldSurface on the next recomposition. A
        // field tagged "meeting_number" gets 20sp text; every other tag gets 16sp.
        BasicTextField(
            value = value,
            onValueChange = change,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = fieldHeight.coerceAtLeast(56).dp)
                .onFocusChanged { focused = it.isFocused }
                .nativeFieldSurface(focused, enabled)
                .testTag(tag)
                .semantics { contentDescription = label },
            enabled = enabled,
            singleLine = true,
            textStyle = TextStyle(
                color = Ui.ink,
                fontSize = if (tag == "meeting_number") 20.sp else 16.sp,
                fontFamily = StitchTypography.body,
                lineHeight = 26.sp,
                platformStyle = PlatformTextStyle(includeFontPadding = false),
            ),
            keyboardOptions = keyboardOptions,
            decorationBox = { inner ->
                Box(
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 14.dp),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    // The hint shows only while the value is empty. It is drawn before inner() in
                    // the same Box, so the real text field lies on top of it.
                    if (value.isEmpty()) {
                        Label(hint, size = 16, lineHeight = 24, color = hintColor)
                    }
                    inner()
                }
            },
        )
    }
}

/**
 * A start-aligned icon with a two-line microphone-off note, a bold line above a grey detail line.
 */
@Composable
fun MeetingMicrophoneNote() {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        StitchAsset(R.drawable.stitch_20_2, modifier = Modifier.size(20.dp), tint = Ui.sub)
        Spacer(Modifier.width(12.dp))
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Label("入会时麦克风关闭", size = 14, lineHeight = 19, weight = FontWeight.Medium)
            Label("进入会议后可手动开启", size = 12, lineHeight = 17, color = Ui.sub)
        }
    }
}

/**
 * A centred one-line version of the microphone-off note.
 */
@Composable
fun MeetingMicrophoneInline() {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        StitchAsset(R.drawable.stitch_15_4, modifier = Modifier.size(18.dp), tint = Ui.sub)
        Spacer(Modifier.width(6.dp))
        Label("入会时麦克风关闭 · 进入会议后可手动开启", size = 13, lineHeight = 17, color = Ui.sub)
    }
}

/**
 * Turns the lookup phase and the admission status into the footer button's label, whether the
 * input and button are enabled, and up to two status lines. Every button press calls
 * lookupAndJoin, whatever label the button shows.
 */
@Composable
internal fun MeetingJoinPage(model: MeetingViewModel, onBack: () -> Unit) {
    val snapshot = model.snapshot
    // Only an admission for the meeting number currently entered is considered.
    val activeAdmission = model.planningSnapshot.admission
        ?.takeIf { it.meetingId == snapshot.input }
    // This is false when there is no matching admission, because the null status does not equal
    // "WAITING".
    val waitingForAdmission = activeAdmission?.status == "WAITING"
    // True during VERIFYING, or during PREJOIN while the lifecycle is busy. While true, it
    // disables both the meeting-number field and the footer button.
    val admissionVerifying = snapshot.phase == MeetingPhase.VERIFYING
        || (snapshot.phase == MeetingPhase.PREJOIN && model.lifecycleBusy)
    // These phases turn both status lines red.
    val error = snapshot.phase in setOf(
        MeetingPhase.NOT_FOUND,
        MeetingPhase.ENDED,
        MeetingPhase.NO_ACCESS,
        MeetingPhase.NETWORK_ERROR,
        MeetingPhase.NOT_CONFIGURED,
        MeetingPhase.GRANT_REJECTED,
    )
    // Picks an admission message from the status. ADMITTED shows text only while verifying; a
    // missing admission or an unknown status gives null, and the admission line at 304 is then
    // left out.
    val admissionMessage = when (activeAdmission?.status) {
        "WAITING" -> "已在等候室，等待主持人准入。请刷新准入状态。"
        "ADMITTED" -> if (admissionVerifying) "准入已通过，正在核验入会授权。" else null
        "REJECTED" -> "主持人未允许本次加入。"
        "ENDED" -> "会议已结束或已取消。"
        "NOT_STARTED" -> "会议尚未开始，请到预约时间后重新核验。"
        else -> null
    }
    MeetingSetupPage(
        title = "加入会议",
        onBack = onBack,
        backAsset = R.drawable.stitch_7_1,
        footer = {
            Label("核验通过后自动加入 · 麦克风关闭", size = 12, lineHeight = 12, color = Ui.sub)
            UiButton(
                text = when {
                    // Branch order sets priority. For example, a WAITING admission during
                    // VERIFYING shows the verifying label, and the button is disabled.
                    admissionVerifying -> "正在核验…"
                    waitingForAdmission -> "刷新准入状态"
                    // PREJOIN is reached here only when not verifying, so this label is the retry
                    // case.
                    snapshot.phase == MeetingPhase.PREJOIN -> "重试加入"
                    else -> "加入会议"
                },
                onClick = model::lookupAndJoin,
                tag = "meeting_continue",
                enabled = snapshot.input.isNotBlank() && !admissionVerifying,
                minHeight = 9,
                textSize = 17,
            )
        },
    ) {
        UiCard(modifier = Modifier.testTag("meeting_join"), padding = 20, spacing = 12) {
            // Before the text reaches model.edit, ordinary spaces and non-breaking spaces are
            // removed, so "123 456 789" is stored as "123456789". No other characters are filtered
            // here, even with a number keyboard.
            MeetingSetupField(
                label = "会议号",
                tag = "meeting_number",
                value = snapshot.input,
                hint = "请输入9位数字会议号",
                enabled = !admissionVerifying,
                fieldHeight = 56,
                labelGap = 8,
                labelLine = 18,
                hintColor = Ui.sub,
                labelWeight = FontWeight.Medium,
                keyboardOptions = KeyboardOptions(
                    autoCorrectEnabled = false,
                    keyboardType = KeyboardType.Number,
                ),
            ) { value ->
                model.edit(value.replace(" ", "").replace("\u00A0", ""))
            }
            Label(
                text = when (snapshot.phase) {
                    // PREJOIN is handled here instead of in meetingLookupMessage. It shows the
                    // verifying text while busy, otherwise the snapshot feedback, or a fallback
                    // when the feedback is null.
                    MeetingPhase.PREJOIN -> if (admissionVerifying) "正在核验会议状态与当前账号权限…" else snapshot.feedback ?: "会议状态未能确认，请重试。"
                    else -> meetingLookupMessage(snapshot.phase)
                },
                color = if (error) Ui.red else Ui.sub,
                modifier = Modifier
                    .testTag("meeting_lookup_status")
                    .semantics { liveRegion = LiveRegionMode.Polite },
                size = 13,
                lineHeight = 20,
            )
            // The admission line takes its colour from the phase-based error flag, not from the
            // admission status, so a REJECTED admission shows in grey unless the phase is also an
            // error.
            if (admissionMessage != null) {
                Label(
                    text = admissionMessage,
                    color = if (error) Ui.red else Ui.sub,
                    modifier = Modifier
                        .testTag("meeting_admission_status")
                        .semantics { liveRegion = LiveRegionMode.Polite },
                    size = 13,
                    lineHeight = 20,
                )
            }
        }
    }
}

/**
 * EMPTY and VERIFYING return early. Each error phase gets its own text. Every other phase,
 * including PREJOIN, falls through to the default instruction text.
 */
fun meetingLookupMessage(phase: MeetingPhase): String {
    if (phase == MeetingPhase.EMPTY) return "请输入会议号。"
    if (phase == MeetingPhase.VERIFYING) return "正在核验会议状态与当前账号权限…"
    return when (phase) {
        MeetingPhase.NOT_FOUND -> "未找到该会议，请检查会议号后重试。"
        MeetingPhase.ENDED -> "会议已结束，无法加入。"
        MeetingPhase.NO_ACCESS -> "当前账号无权加入该会议，请联系主持人确认邀请或入会权限。"
        MeetingPhase.NETWORK_ERROR -> "入会连接未能完成，请重试。"
        MeetingPhase.NOT_CONFIGURED -> "会议服务尚未配置，暂时无法加入。"
        MeetingPhase.GRANT_REJECTED -> "入会授权无效或已过期，请重新核验。"
        else -> "输入发起人提供的会议号，核验通过后自动加入会议。"
    }
}

/**
 * A confirmation screen built from the snapshot that a successful lookup has filled in. The join
 * button calls model.join and is disabled while lifecycleBusy is true, which stops a second join
 * starting while one is in progress.
 */
@Composable
internal fun MeetingPrejoinPage(model: MeetingViewModel, onBack: () -> Unit) {
    val snapshot = model.snapshot
    MeetingSetupPage(
        title = "入会准备",
        onBack = onBack,
        footer = {
            Label("确认会议信息后加入", size = 12, lineHeight = 18, color = Ui.sub)
            UiButton(
                text = "加入会议",
                onClick = model::join,
                tag = "meeting_enter",
                enabled = !model.lifecycleBusy,
                minHeight = 9,
                textSize = 17,
            )
        },
    ) {
        UiCard(Modifier.testTag("meeting_prejoin")) {
            Label("会议主题", size = 12, color = Ui.sub)
            Label(snapshot.title, size = 20, lineHeight = 28, bold = true)
            Label("会议号", size = 12, color = Ui.sub)
            Label(snapshot.meetingId, size = 13, lineHeight = 20)
        }
        UiCard(Modifier.testTag("meeting_account")) {
            Label("当前账号", size = 12, color = Ui.sub)
            // A null principalId is passed to accountLabel as an empty string.
            Label(accountLabel(snapshot.principalId.orEmpty()), size = 14, lineHeight = 22)
        }
        UiCard(Modifier.testTag("meeting_mic_off")) {
            MeetingMicrophoneNote()
        }
        // The simulated-meeting notice appears only when the snapshot says the meeting is
        // simulated.
        if (snapshot.simulated) {
            Label(
                text = "模拟会议 · 未连接真实音视频",
                color = Ui.blue,
                modifier = Modifier.testTag("meeting_simulation"),
                size = 12,
                lineHeight = 18,
            )
        }
        // A lifecycle message is shown in red only when it has non-blank text; an empty or
        // whitespace-only message hides the line.
        if (model.lifecycleMessage.isNotBlank()) {
            Label(
                text = model.lifecycleMessage,
                color = Ui.red,
                modifier = Modifier.testTag("meeting_lifecycle_message"),
                size = 13,
                lineHeight = 20,
            )
        }
    }
}
