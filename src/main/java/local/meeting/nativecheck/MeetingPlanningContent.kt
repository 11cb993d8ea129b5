/*
 * Builds the Compose screens for creating or scheduling a meeting, for listing existing plans, and
 * for managing one meeting's members and room controls. Each composable reads the current snapshot
 * from MeetingViewModel and its MeetingPlanning, and derives enabled states and labels from that
 * snapshot on every recomposition. User actions go back as calls on those two objects. The create
 * form keeps its inputs in local remembered state and validates them through meetingPlanValidation
 * and parsePlanTime; submission is enabled only when all checks agree. Times are formatted and
 * parsed with one minute-precision pattern in the default time zone.
 */
package local.meeting.nativecheck

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Zero marks an immediate meeting, so it renders as the immediate-meeting label instead of a date.
 * Any other value is formatted in the default time zone with Locale.ROOT, so the digits do not
 * depend on the user's locale. A fresh SimpleDateFormat is built per call, so no formatter
 * instance is shared.
 */
private fun formatPlanTime(value: Long) = if (value == 0L) "即刻会议" else SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(Date(value))

// Strict parse: the whole input must be consumed and must format back to the same text.
fun parsePlanTime(value: String): Long? = try {
    // Non-lenient parsing rejects out-of-range fields, such as month 13 or minute 61, instead of
    // rolling them into the next unit.
    val format = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).apply { isLenient = false }
    val position = ParsePosition(0)
    // The ParsePosition overload returns null on failure rather than throwing, and it leaves
    // position.index at the first unconsumed character.
    val parsed = format.parse(value, position)?.time
    // Three checks must pass: the parse succeeded, nothing trails the match, and formatting the
    // result gives back the same string. The last check rejects forms such as a single-digit month
    // or hour, which the parser alone would accept.
    if (parsed != null && position.index == value.length && formatPlanTime(parsed) == value) parsed else null
} catch (e: Exception) {
    // Any exception is reported the same way as unparseable text, so callers only ever see a time
    // or null.
    null
}

/**
 * Maps the server status string to its label. Every value other than the three listed, including
 * unknown ones, falls back to the ended label.
 */
private fun statusText(value: String) = when (value) { "SCHEDULED" -> "预约中"; "ACTIVE" -> "进行中"; "CANCELLED" -> "已取消"; else -> "已结束" }

/**
 * A full-width tappable row, at least 48 dp tall and announced as a button. When disabled it
 * cannot be clicked and its label colour switches from Ui.blue to Ui.sub, while the trailing
 * chevron stays the same.
 */
@Composable
private fun PlanAction(label: String, tag: String, enabled: Boolean = true, action: () -> Unit) {
    Row(Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag(tag).clickable(enabled = enabled, role = Role.Button, onClick = action).padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Label(label, Modifier.weight(1f), 14, 22, color = if (enabled) Ui.blue else Ui.sub)
        Label("›", color = Ui.sub)
    }
}

/**
 * A caption above a single-line text field. The caption is also set as the field's content
 * description, so accessibility services announce what the field holds.
 */
@Composable
private fun PlanField(label: String, tag: String, value: String, change: (String) -> Unit) {
    Label(label)
    BasicTextField(value, change, Modifier.fillMaxWidth().heightIn(min = 48.dp).background(Color(0xFFEDF1F5)).padding(12.dp).testTag(tag).semantics { contentDescription = label }, singleLine = true)
}

/**
 * Renders the create-or-schedule screen and draws nothing while model.planning is null. On every
 * recomposition it recomputes participant ids and times from remembered state and validates them.
 * It then picks one footer, based on whether a created meeting exists or on the planning phase.
 */
@Composable
fun MeetingPlanForm(model: MeetingViewModel) {
    val planning = model.planning ?: return
    val planningState = planning.snapshot
    // The form fields are reset whenever the signed-in principal changes.
    val name = remember(model.snapshot.principalId) { mutableStateOf("") }
    val firstId = remember(model.snapshot.principalId) { mutableStateOf("") }
    val secondId = remember(model.snapshot.principalId) { mutableStateOf("") }
    // These are not keyed on principalId, so the schedule and waiting-room choices survive a
    // principal change while the text fields reset.
    val planEnabled = remember { mutableStateOf(false) }
    val waitingRoom = remember { mutableStateOf(false) }
    // The default start is one hour ahead (60 * 60 * 1000 = 3,600,000 ms) and the default end is
    // two hours ahead (7,200,000 ms). Both are formatted to text once, when the state is first
    // remembered, and are not refreshed afterwards.
    val start = remember {
        mutableStateOf(formatPlanTime(System.currentTimeMillis() + 60 * 60 * 1000))
    }
    val end = remember {
        mutableStateOf(formatPlanTime(System.currentTimeMillis() + 2 * 60 * 60 * 1000))
    }
    // Both contact fields pass through normalizeMeetingIdentifier and blank results are dropped,
    // so the list holds zero, one or two ids. Two empty fields give an empty list, which
    // validation accepts.
    val participantIds = listOf(firstId.value, secondId.value)
        .map(::normalizeMeetingIdentifier)
        .filter { it.isNotEmpty() }
    // An immediate meeting uses 0 for both times. A scheduled one uses the parsed millis, or null
    // when the text does not parse; null is what makes validation ask for the pattern.
    val startMillis = if (planEnabled.value) parsePlanTime(start.value) else 0L
    val endMillis = if (planEnabled.value) parsePlanTime(end.value) else 0L
    val validationMessage = meetingPlanValidation(
        model.snapshot.principalId ?: "",
        name.value,
        participantIds,
        planEnabled.value,
        startMillis,
        endMillis,
    )
    // Submission needs validation to pass, both times to be non-null and the operation's own
    // valid() check to succeed. When not scheduling, both times are 0, so the null check only
    // bites for schedules.
    val submitReady = validationMessage == null && startMillis != null && endMillis != null &&
        MeetingPlanOperation(
            model.snapshot.principalId ?: "",
            "form",
            name.value,
            participantIds,
            startMillis,
            endMillis,
            waitingRoom.value,
        ).valid()
    MeetingSetupPage(
        title = "创建会议",
        onBack = remember(model) { model::back },
        footer = {
            if (planningState.created != null) {
                // Once a meeting exists, the footer offers only joining it, whatever the phase.
                Label(
                    "核验通过后自动加入",
                    size = 13,
                    lineHeight = 20,
                    color = Ui.sub,
                )
                // The click lambda is re-created whenever the planning snapshot changes, so it
                // joins the meeting id of the current created result.
                UiButton(
                    text = "加入会议",
                    tag = "meeting_plan_join",
                    enabled = !planningState.busy,
                    radius = 9,
                    textSize = 17,
                    onClick = remember(model, planningState) {
                        {
                            model.prepareInvitationAndJoin(planningState.created.meetingId)
                        }
                    },
                )
            } else if (planningState.createPhase == "INPUT") {
                Label(
                    if (planEnabled.value) "保存预约，开始后可加入" else "创建后自动加入 · 麦克风关闭",
                    size = 13,
                    lineHeight = 20,
                    color = Ui.sub,
                )
                // The button is enabled only when submitReady holds and nothing is busy, which is
                // what keeps the !! on startMillis and endMillis from failing. The remembered
                // lambda is keyed on the derived ids and times. The title and waiting-room choice
                // are read from their states at click time.
                UiButton(
                    text = if (planEnabled.value) "预约会议" else "创建会议",
                    tag = "meeting_plan_submit",
                    enabled = submitReady && !planningState.busy,
                    radius = 9,
                    textSize = 17,
                    onClick = remember(planning, participantIds, startMillis, endMillis, name, model) {
                        {
                            // When planning invokes onJoin with an id, the callback runs openJoin,
                            // then edit with that id, then lookupAndJoin, in that order.
                            planning.submit(
                                title = name.value,
                                peers = participantIds,
                                start = startMillis!!,
                                end = endMillis!!,
                                waiting = waitingRoom.value,
                                onJoin = { id ->
                                    model.openJoin()
                                    model.edit(id)
                                    model.lookupAndJoin()
                                },
                            )
                        }
                    },
                )
            } else if (planningState.createPhase == "UNKNOWN") {
                // In the UNKNOWN phase the footer shows only a reconcile action in place of the
                // submit button.
                UiButton(
                    text = "核实原创建结果",
                    tag = "meeting_plan_receipt",
                    enabled = !planningState.busy,
                    radius = 9,
                    textSize = 17,
                    onClick = remember(planning) { planning::reconcile },
                )
            } else if (planningState.createPhase == "SUBMITTING") {
                // While saving, a disabled placeholder with a no-op handler keeps the submit test
                // tag. Any phase not matched here, such as FOREIGN, leaves the footer without a
                // button.
                UiButton(
                    text = "正在保存…",
                    tag = "meeting_plan_submit",
                    enabled = false,
                    radius = 9,
                    textSize = 17,
                    onClick = remember { {} },
                )
            }
        },
        contentTop = if (planningState.created != null) 40 else 16,
        titleWeight = if (planningState.created != null) FontWeight.Medium else FontWeight.SemiBold,
        navBorder = if (planningState.created != null) Ui.line.copy(alpha = 0.6f) else Color(0xFFF3F4F6),
        footerTop = if (planningState.created != null) 10 else 12,
        footerGap = if (planningState.created != null) 12 else 8,
        footerBottom = if (planningState.created != null) 16 else 12,
    ) {
        // The form body receives the same MutableState objects that the footer reads. Edits made
        // in the cards therefore change the values validated and submitted above on the next
        // recomposition.
        MeetingPlanningFormContent(
            snapshot = planningState,
            validation = validationMessage,
            titleState = name,
            model = model,
            scheduleState = planEnabled,
            startState = start,
            endState = end,
            firstPeerState = firstId,
            secondPeerState = secondId,
            waitingRoomState = waitingRoom,
            planning = planning,
        )
    }
}

// Body of the meeting setup page: the input form while planning, the summary of a created
// meeting, and the status hints for unconfirmed or failed creation.
@Composable
private fun ColumnScope.MeetingPlanningFormContent(
    snapshot: MeetingPlanningSnapshot,
    validation: String?,
    titleState: MutableState<String>,
    model: MeetingViewModel,
    scheduleState: MutableState<Boolean>,
    startState: MutableState<String>,
    endState: MutableState<String>,
    firstPeerState: MutableState<String>,
    secondPeerState: MutableState<String>,
    waitingRoomState: MutableState<Boolean>,
    planning: MeetingPlanning,
) {
    // The input form appears only in the INPUT phase. The created summary and the phase hints
    // below are each checked on their own condition.
    if (snapshot.createPhase == "INPUT") {
        Column(
            modifier = Modifier.testTag("meeting_plan_form"),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            UiCard(spacing = 0) { meetingPlanTitleCard(snapshot, titleState) }
            UiCard { meetingPlanFieldsCard(snapshot, model, scheduleState, startState, endState) }
            UiCard(padding = 16, spacing = 0) { meetingPlanContactsCard(snapshot, firstPeerState, secondPeerState, waitingRoomState) }
            Box(
                Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(Ui.tint)
                    .padding(16.dp)
            ) {
                MeetingMicrophoneNote()
            }
            // The validation hint only shows once the user has started filling in the form.
            if (validation != null && (titleState.value.isNotEmpty()
                    || firstPeerState.value.isNotEmpty()
                    || secondPeerState.value.isNotEmpty()
                    || scheduleState.value)) {
                // Marked as a polite live region, so a changed hint is announced without
                // interrupting. It shows the first failing rule from meetingPlanValidation.
                Label(
                    validation,
                    Modifier.testTag("meeting_plan_validation").semantics { liveRegion = LiveRegionMode.Polite },
                    13, 20, Ui.red,
                )
            }
        }
    }
    // The icon, texts and manage button of the summary render only while snapshot.created is
    // non-null.
    snapshot.created?.let { created ->
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                Modifier.size(56.dp).clip(CircleShape).background(Color(0xFFEBF3FF)),
                contentAlignment = Alignment.Center,
            ) {
                StitchAsset(R.drawable.stitch_15_3, Modifier.size(28.dp), Ui.blue)
            }
            Spacer(Modifier.height(16.dp))
            Label("会议已创建", size = 24, lineHeight = 30, weight = FontWeight.SemiBold)
            Spacer(Modifier.height(8.dp))
            // A start time above zero means the meeting was scheduled, which picks the
            // saved-schedule text; zero picks the immediate-join text.
            Label(
                if (created.operation.startTime > 0L) "预约已保存，开始后可加入" else "核验通过后即可加入会议",
                size = 14, lineHeight = 21, color = Ui.sub,
            )
            Spacer(Modifier.height(28.dp))
            UiCard(padding = 20, spacing = 0) {
                Label("会议主题", size = 13, lineHeight = 13, color = Ui.sub)
                Spacer(Modifier.height(8.dp))
                Label(created.operation.title, size = 20, lineHeight = 28, weight = FontWeight.SemiBold)
                Spacer(Modifier.height(16.dp))
                Box(Modifier.fillMaxWidth().height(1.dp).background(Ui.line))
                Spacer(Modifier.height(16.dp))
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Label("会议号", size = 14, lineHeight = 21, color = Ui.sub)
                    Spacer(Modifier.width(16.dp))
                    Box(Modifier.weight(1f), contentAlignment = Alignment.CenterEnd) {
                        // The meeting id uses a monospace font, so every character of the id takes
                        // the same width.
                        BasicText(
                            created.meetingId,
                            Modifier.testTag("meeting_plan_created_id"),
                            TextStyle(
                                color = Ui.ink,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Medium,
                                fontFamily = FontFamily.Monospace,
                                letterSpacing = (-0.4).sp,
                                lineHeight = 24.sp,
                                platformStyle = PlatformTextStyle(includeFontPadding = false),
                            ),
                        )
                    }
                }
                Spacer(Modifier.height(14.dp))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    Label("参会人数", size = 14, lineHeight = 21, color = Ui.sub)
                    // The count adds one for the current user, whom validation keeps out of peers.
                    // For example, two contacts give 3 people.
                    Label("${created.operation.peers.size + 1} 人（含你）", size = 16, lineHeight = 24, weight = FontWeight.Medium)
                }
                if (created.operation.startTime > 0L) {
                    Spacer(Modifier.height(14.dp))
                    // Shown only for scheduled meetings; for 0, formatPlanTime would print the
                    // immediate label instead of a time.
                    Label(formatPlanTime(created.operation.startTime), size = 13, lineHeight = 20, color = Ui.sub)
                }
            }
            Spacer(Modifier.height(16.dp))
            MeetingMicrophoneInline()
        }
        // Disabled while busy. Tapping it asks planning to refresh the management data for this
        // meeting id.
        UiButton("管理会议", "meeting_plan_manage", enabled = !snapshot.busy, radius = 9) {
            onManageClick(planning, created)
        }
    }
    // FOREIGN and UNKNOWN both get a warning line. Only UNKNOWN also gets the reconcile button in
    // the footer.
    if (snapshot.createPhase == "FOREIGN") Label("此前创建结果未确认，请使用原账号核实。", color = Ui.red)
    if (snapshot.createPhase == "UNKNOWN") Label("创建结果尚未确认，请先核实原操作。", color = Ui.red)
    // Planning messages are hidden once a meeting is created, so the summary shows no leftover
    // error line.
    if (snapshot.message.isNotBlank() && snapshot.created == null) {
        Label(snapshot.message, Modifier.testTag("meeting_plan_message"), 13, 20, Ui.red)
    }
}

/**
 * A two-state option row: the title fills the row, the current value and a chevron sit at the end,
 * and the whole row is one button. Unlike PlanAction, it has no vertical padding and its colours
 * do not change when disabled.
 */
@Composable
private fun PlanOption(title: String, value: String, tag: String, enabled: Boolean, click: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .testTag(tag)
            .clickable(
                enabled = enabled,
                role = Role.Button,
                onClick = click,
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Label(title, modifier = Modifier.weight(1f), size = 14, lineHeight = 22)
        Label(value, size = 13, lineHeight = 20, color = Ui.blue)
        Label("  ›", color = Ui.sub)
    }
}

// Lists the meeting plans with create and refresh actions, a card per plan row, and the
// paging and back controls. Shows nothing while no planning is available.
// The title card of the plan form.
@Composable
private fun meetingPlanTitleCard(snapshot: MeetingPlanningSnapshot, titleState: MutableState<String>) {
    // The title is editable only while nothing is busy. Each change replaces the title state held
    // by MeetingPlanForm.
    MeetingSetupField(
        label = "会议主题",
        tag = "meeting_plan_title",
        value = titleState.value,
        hint = "请输入会议主题",
        enabled = !snapshot.busy,
        labelWeight = FontWeight.Medium,
    ) { titleState.value = it }
}

// The schedule card: an immediate meeting, or a start and an end in the local zone.
@Composable
private fun meetingPlanFieldsCard(
    snapshot: MeetingPlanningSnapshot,
    model: MeetingViewModel,
    scheduleState: MutableState<Boolean>,
    startState: MutableState<String>,
    endState: MutableState<String>,
) {
    // Tapping flips between immediate and scheduled. The start and end text are kept while the
    // fields are hidden, so switching back restores what was typed.
    PlanOption(
        title = "预约会议",
        value = if (scheduleState.value) "已开启" else "即刻会议",
        tag = "meeting_plan_schedule",
        enabled = !snapshot.busy,
        click = { scheduleState.value = !scheduleState.value },
    )
    if (scheduleState.value) {
        // The hint repeats the exact pattern that parsePlanTime accepts.
        Label("本机时区 · yyyy-MM-dd HH:mm", size = 12, color = Ui.sub)
        PlanField("开始时间", "meeting_plan_start", startState.value) { startState.value = it }
        PlanField("结束时间", "meeting_plan_end", endState.value) { endState.value = it }
    }
}

// The contacts card with the waiting-room choice.
@Composable
private fun meetingPlanContactsCard(
    snapshot: MeetingPlanningSnapshot,
    firstPeerState: MutableState<String>,
    secondPeerState: MutableState<String>,
    waitingRoomState: MutableState<Boolean>,
) {
    Label("参会联系人（选填）", size = 16, lineHeight = 22, weight = FontWeight.SemiBold)
    Spacer(Modifier.height(2.dp))
    Label("请输入已添加的联系人账号", size = 13, lineHeight = 20, color = Ui.sub)
    Spacer(Modifier.height(12.dp))
    // Both contact fields store raw text. Normalizing and dropping blanks happen in
    // MeetingPlanForm, before validation.
    MeetingSetupField(
        label = "联系人账号（可选）",
        tag = "meeting_plan_peer0",
        value = firstPeerState.value,
        hint = "请输入联系人账号",
        enabled = !snapshot.busy,
    ) { firstPeerState.value = it }
    Spacer(Modifier.height(16.dp))
    MeetingSetupField(
        label = "第二位联系人（选填）",
        tag = "meeting_plan_peer1",
        value = secondPeerState.value,
        hint = "请输入另一位联系人账号",
        enabled = !snapshot.busy,
        labelColor = Ui.sub,
    ) { secondPeerState.value = it }
    Spacer(Modifier.height(12.dp))
    // The waiting-room choice is a plain toggle with no validation; its value goes straight to the
    // operation check and to submit.
    PlanOption(
        title = "等候室",
        value = if (waitingRoomState.value) "开启" else "关闭",
        tag = "meeting_plan_waiting",
        enabled = !snapshot.busy,
        click = { waitingRoomState.value = !waitingRoomState.value },
    )
}

// Opens the management panel of the meeting just created.
private fun onManageClick(planning: MeetingPlanning, created: MeetingPlanResult.Planned) =
    planning.refreshManagement(created.meetingId)

/**
 * A hint for the plan form, or null when it can be saved: a title, contacts other than oneself
 * and each other, and for a scheduled meeting a future start before its end.
 */
fun meetingPlanValidation(
    principalId: String,
    title: String,
    peers: List<String>,
    planEnabled: Boolean,
    start: Long?,
    end: Long?,
): String? = when {
    // Checks run in order and the first failure wins, so a title problem hides every later one.
    !MeetingPlanningClient.title(title) -> "请输入会议主题（不超过 256 字节）。"
    // Each contact must pass MeetingPlanningClient.id; empty fields were already removed by
    // MeetingPlanForm.
    peers.any { !MeetingPlanningClient.id(it) } -> "联系人账号格式不正确。"
    // The user's own id in either contact field is rejected before the duplicate check.
    principalId in peers -> "无需添加自己为联系人。"
    // distinct() collapses equal ids, so two identical contacts give a size of 1 against 2.
    peers.distinct().size != peers.size -> "两位联系人不能相同。"
    // When scheduling, a null time means the text did not parse. After this branch both times are
    // non-null, which is why the !! below cannot fail.
    planEnabled && (start == null || end == null) -> "请按 yyyy-MM-dd HH:mm 填写开始和结束时间。"
    // An end equal to the start is also rejected. This check runs before the past-start check, so
    // a past start with an earlier end reports the end message.
    planEnabled && end!! <= start!! -> "结束时间需晚于开始时间。"
    // The start is compared against the clock on each evaluation, so a start that was valid can
    // become invalid while the form stays open.
    planEnabled && start!! < System.currentTimeMillis() -> "开始时间需晚于当前时间。"
    else -> null
}

/**
 * Lists snapshot.rows with actions to create, refresh, page and go back. Nothing renders while
 * model.planning is null.
 */
@Composable
fun MeetingPlansContent(model: MeetingViewModel) {
    val planning = model.planning ?: return
    val snapshot = planning.snapshot
    Column(
        modifier = Modifier.fillMaxWidth().testTag("meeting_plans_list"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        PlanAction("自定义创建或预约", "meeting_plan_new", !snapshot.busy) { model.openCreate() }
        PlanAction("刷新列表", "meeting_plans_refresh", !snapshot.busy) { planning.loadPlans() }
        snapshot.rows.forEach { row ->
            UiCard {
                Label(row.title, bold = true)
                // Immediate meetings have startTime 0 and show the immediate label here. The end
                // line appears only for a positive endTime.
                Label("${statusText(row.status)} · ${formatPlanTime(row.startTime)}")
                if (row.endTime > 0) Label("结束：${formatPlanTime(row.endTime)}")
                // Joining is offered only for ACTIVE or SCHEDULED rows and never while busy. Rows
                // with other statuses keep only the inspect action.
                PlanAction(
                    "加入会议",
                    "meeting_plan_select_${row.meetingId}",
                    !snapshot.busy && row.status in setOf("ACTIVE", "SCHEDULED"),
                ) { model.prepareInvitationAndJoin(row.meetingId) }
                PlanAction("查看与管理", "meeting_plan_inspect_${row.meetingId}", !snapshot.busy) {
                    planning.refreshManagement(row.meetingId)
                }
            }
        }
        // The empty notice is not shown while busy is set.
        if (snapshot.rows.isEmpty() && !snapshot.busy) Label("暂无会议记录。")
        // The more action is shown only while cursor is non-empty, and it calls loadPlans with
        // more = true.
        if (snapshot.cursor.isNotEmpty()) PlanAction("加载更多", "meeting_plans_more", !snapshot.busy) { planning.loadPlans(more = true) }
        if (snapshot.message.isNotEmpty()) Label(snapshot.message)
        // Back stays enabled even while busy.
        PlanAction("返回", "meeting_plans_back", true, model::back)
    }
}

// Lays out the meeting management panel: title, status, refresh, the member
// list with admit, role and microphone actions, and the meeting controls.
@Composable
fun MeetingManagementContent(model: MeetingViewModel) {
    // confirmingCancel is remembered before the early returns, so it is called at the same place
    // on every composition and keeps its value. The panel renders nothing unless planning, its
    // management data and exactly one member entry for the current principal all exist.
    var confirmingCancel by remember { mutableStateOf(false) }
    val planning = model.planning ?: return
    val management = planning.snapshot.management ?: return
    // singleOrNull also returns null for duplicate entries of the current principal, so an
    // ambiguous membership hides the panel.
    val me = management.members.singleOrNull { it.principalId == management.principalId } ?: return
    val host = me.role == "HOST"
    val manage = me.role in setOf("HOST", "COHOST")
    // Mutating actions need nothing busy, no unconfirmed earlier mutation, and a meeting that is
    // ACTIVE or SCHEDULED. Room controls additionally need verified controls.
    val actionable = !planning.snapshot.busy &&
        !planning.snapshot.mutationUnconfirmed &&
        management.status in setOf("ACTIVE", "SCHEDULED")
    val room = actionable && planning.snapshot.controlsVerified
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Ui.surface).padding(16.dp).testTag("meeting_management"),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Label(management.title, bold = true)
        Label(
            "${statusText(management.status)} · ${when (me.role) { "HOST" -> "主持人"; "COHOST" -> "联席主持人"; else -> "成员" }}",
        )
        PlanAction(
            "刷新管理状态",
            "meeting_management_refresh",
            !planning.snapshot.busy,
        ) { planning.refreshManagement(management.meetingId) }
        // Live data is used only when it belongs to this meeting and principal, its phase is
        // ACTIVE, and model.snapshot.phase is ROOM. Otherwise lifecycle is null and only
        // management data is shown.
        val lifecycle = model.lifecycleState?.takeIf {
            it.meetingId == management.meetingId &&
                it.phase == "ACTIVE" &&
                model.snapshot.phase == MeetingPhase.ROOM &&
                model.snapshot.principalId == management.principalId
        }
        (management.members.map { it.principalId } +
            (lifecycle?.members?.map { it.principalId }.orEmpty())).distinct().forEach { principalId ->
            val member = management.members.singleOrNull { it.principalId == principalId }
            // Rows list management members first, then live members not already listed; distinct
            // keeps first occurrences, so someone in both lists shows once.
            val lifecycleMember = lifecycle?.members?.singleOrNull { it.principalId == principalId }
            // The management role wins over the live role. A missing or unknown role falls back to
            // the member label below.
            val displayRole = member?.role ?: lifecycleMember?.role
            // The admission text comes from management data when the principal is listed there,
            // and otherwise from the live member state. An unrecognised value on either side shows
            // a still-to-verify label.
            val displayAdmission = if (member != null) {
                when (member.admission) {
                    "ADMITTED" -> "已准入"
                    "WAITING" -> "等候准入"
                    "REJECTED" -> "未获准入"
                    else -> "准入待核实"
                }
            } else {
                when (lifecycleMember?.state) {
                    "ACTIVE" -> "在会"
                    "LEFT" -> "已离开"
                    "REMOVED" -> "已移除"
                    else -> "状态待核实"
                }
            }
            Box(Modifier.fillMaxWidth().height(1.dp).background(Ui.line))
            Row(
                Modifier.fillMaxWidth().padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                UiAvatar(principalId)
                Column(Modifier.weight(1f).padding(start = 12.dp)) {
                    Label(accountLabel(principalId), size = 15, lineHeight = 22)
                    Label(
                        "${
                            when (displayRole) {
                                "HOST" -> "主持人"
                                "COHOST" -> "联席主持人"
                                else -> "成员"
                            }
                        }${if (principalId == management.principalId) " · 我" else ""} · $displayAdmission",
                        size = 12,
                        lineHeight = 18,
                        color = Ui.sub,
                    )
                }
            }
            // Removal needs the user to be host in both the management and the live data. The
            // target must be a live member other than oneself, with role MEMBER and state ACTIVE.
            // The button is also disabled while lifecycleBusy is set.
            val removableMember = lifecycleMember?.takeIf {
                host &&
                    lifecycle?.role == "HOST" &&
                    principalId != management.principalId &&
                    it.role == "MEMBER" &&
                    it.state == "ACTIVE"
            }
            if (removableMember != null) {
                PlanAction(
                    "移除成员",
                    "meeting_remove_${principalId}",
                    actionable && !model.lifecycleBusy,
                ) { model.removeMeetingMember(principalId) }
            }
            // Admission, role and microphone actions apply only to principals found in management
            // data, so live-only members get at most the remove action.
            if (member != null) {
                // Hosts and co-hosts can admit or reject plain members that are waiting.
                if (manage && member.role == "MEMBER" && member.admission == "WAITING") {
                    PlanAction("允许加入", "meeting_admit_${principalId}", actionable) { planning.manage("ADMIT", principalId) }
                    PlanAction("拒绝加入", "meeting_reject_${principalId}", actionable) { planning.manage("REJECT", principalId) }
                }
                // Only the host can toggle co-host or hand over hosting, and only for admitted
                // members other than themself. The toggle picks REVOKE_COHOST or SET_COHOST from
                // the current role.
                if (host && principalId != management.principalId && member.admission == "ADMITTED") {
                    PlanAction(
                        if (member.role == "COHOST") "撤销联席主持人" else "设为联席主持人",
                        "meeting_cohost_${principalId}",
                        actionable,
                    ) {
                        planning.manage(
                            if (member.role == "COHOST") "REVOKE_COHOST" else "SET_COHOST",
                            principalId,
                        )
                    }
                    PlanAction("移交主持人", "meeting_transfer_${principalId}", actionable) { planning.manage("TRANSFER_HOST", principalId) }
                }
                // The raised-hand label and the microphone action depend on this member's entry in
                // the live control data.
                val live = planning.snapshot.controls?.members?.singleOrNull { it.principalId == principalId }
                if (live?.handRaised == true) Label("已举手")
                // The microphone toggle needs an ACTIVE meeting and control data for this member,
                // and it is enabled only when room is true. The label and command follow
                // microphoneAllowed: for example, true gives the deny label and DENY_MICROPHONE.
                if (manage && member.role == "MEMBER" && member.admission == "ADMITTED" && live != null && management.status == "ACTIVE") {
                    PlanAction(
                        if (live.microphoneAllowed) "禁止发言" else "允许手动开启麦克风",
                        "meeting_mic_policy_${principalId}",
                        room,
                    ) { planning.control(if (live.microphoneAllowed) "DENY_MICROPHONE" else "ALLOW_MICROPHONE", principalId) }
                }
            }
        }
        // Room controls show only for an ACTIVE meeting with control data. Mute all is for hosts
        // and co-hosts, lock is for the host, and the hand toggle is for everyone; all of them are
        // enabled by room.
        planning.snapshot.controls?.takeIf { management.status == "ACTIVE" }?.let { controls ->
            Label("权限收回会停止本机麦克风。权限恢复后请重新核验入会，再手动开启。", size = 12)
            if (manage) {
                PlanAction("全体静音", "meeting_mute_all", room) { planning.control("MUTE_ALL") }
            }
            if (host) {
                PlanAction(
                    if (controls.locked) "解锁会议" else "锁定会议",
                    "meeting_lock",
                    room,
                ) { planning.control(if (controls.locked) "UNLOCK" else "LOCK") }
            }
            // Reads the current user's own control entry; a missing entry counts as not raised.
            val raised = controls.members.singleOrNull { it.principalId == management.principalId }?.handRaised == true
            PlanAction(
                if (raised) "放下举手" else "举手",
                "meeting_raise_hand",
                room,
            ) { planning.control(if (raised) "LOWER_HAND" else "RAISE_HAND") }
        }
        // Cancelling a scheduled meeting and ending an active one share this action and tag.
        // Tapping only opens the confirmation sheet.
        if (host && management.status in setOf("SCHEDULED", "ACTIVE")) {
            PlanAction(
                if (management.status == "SCHEDULED") "取消预约" else "结束会议",
                "meeting_plan_cancel",
                actionable,
            ) { confirmingCancel = true }
        }
        if (planning.snapshot.message.isNotEmpty()) {
            Label(planning.snapshot.message, Modifier.testTag("meeting_management_message"))
        }
    }
    // The confirm button is enabled by the current actionable value; it sends CANCEL and then
    // closes the sheet. Keep and dismiss only close it.
    if (confirmingCancel) {
        UiSheet(
            if (management.status == "SCHEDULED") "取消预约？" else "结束所有人的会议？",
            { confirmingCancel = false },
        ) {
            UiButton(
                if (management.status == "SCHEDULED") "取消预约" else "结束会议",
                "meeting_plan_cancel",
                actionable,
                danger = true,
            ) { planning.manage("CANCEL"); confirmingCancel = false }
            UiButton("保留", "meeting_plan_keep", secondary = true) { confirmingCancel = false }
        }
    }
}
