package local.meeting.nativecheck

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

@Composable
fun MeetingPlanForm(model: MeetingViewModel) {
    val planning = model.planning ?: return
    val planningState = planning.snapshot
    // The form fields are reset whenever the signed-in principal changes.
    val namePrincipalKey = model.snapshot.principalId
    val name = remember(namePrincipalKey) { mutableStateOf("") }
    val firstPrincipalKey = model.snapshot.principalId
    val firstId = remember(firstPrincipalKey) { mutableStateOf("") }
    val secondPrincipalKey = model.snapshot.principalId
    val secondId = remember(secondPrincipalKey) { mutableStateOf("") }
    // These are not keyed on principalId, so the schedule and microphone choices survive a
    // principal change while the text fields reset.
    val planEnabled = remember { mutableStateOf(false) }
    val microphone = remember { mutableStateOf(false) }
    val start = remember {
        // The defaults are computed once on first composition, an hour ahead (3,600,000 ms). End
        // is two hours ahead (7,200,000 ms). They do not move as time passes.
        mutableStateOf(formatPlanTime(System.currentTimeMillis() + 60 * 60 * 1000))
    }
    val end = remember {
        mutableStateOf(formatPlanTime(System.currentTimeMillis() + 2 * 60 * 60 * 1000))
    }
    // Blank ids are dropped after normalization, so two empty fields give an empty list.
    // Duplicates are kept.
    val participantIds = listOf(firstId.value, secondId.value)
        .map(::normalizeMeetingIdentifier)
        .filter { it.isNotEmpty() }
    // With planning off, both times are 0L and are never parsed, so the fixed-time fields cannot
    // block an immediate meeting.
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
    // Submitting needs both the local validation and MeetingPlanOperation.valid() to pass, and
    // both times to be non-null. A null from parsePlanTime keeps the button disabled.
    val submitReady = validationMessage == null && startMillis != null && endMillis != null &&
        MeetingPlanOperation(
            model.snapshot.principalId ?: "",
            "form",
            name.value,
            participantIds,
            startMillis,
            endMillis,
            microphone.value,
        ).valid()
    MeetingSetupPage(
        title = "创建会议",
        onBack = remember(model) { model::back },
        detail = {
            if (planningState.created != null) {
                Label(
                    "核验通过后自动加入",
                    fontSize = 13,
                    lineHeight = 20,
                    color = Ui.sub,
                )
                UiButton(
                    text = "加入会议",
                    tag = "meeting_plan_join",
                    enabled = !planningState.busy,
                    radius = 9,
                    textSize = 17,
                    onClick = remember(model, planningState) {
                        {
                            // This branch runs only while created is non-null.
                            model.prepareInvitationAndJoin(planningState.created.meetingId)
                        }
                    },
                )
            } else if (planningState.createPhase == "INPUT") {
                Label(
                    if (planEnabled.value) "保存预约，开始后可加入" else "创建后自动加入 · 麦克风关闭",
                    fontSize = 13,
                    lineHeight = 20,
                    color = Ui.sub,
                )
                UiButton(
                    text = if (planEnabled.value) "预约会议" else "创建会议",
                    tag = "meeting_plan_submit",
                    enabled = submitReady && !planningState.busy,
                    radius = 9,
                    textSize = 17,
                    onClick = remember(planning, participantIds, startMillis, endMillis, name, model) {
                        {
                            planning.submit(
                                name = name.value,
                                participantIds = participantIds,
                                startAtMillis = startMillis!!,
                                endAtMillis = endMillis!!,
                                microphoneEnabled = microphone.value,
                                open = { id ->
                                    model.openJoin()
                                    model.edit(id)
                                    model.lookupAndJoin()
                                },
                            )
                        }
                    },
                )
            } else if (planningState.createPhase == "UNKNOWN") {
                UiButton(
                    text = "核实原创建结果",
                    tag = "meeting_plan_receipt",
                    enabled = !planningState.busy,
                    radius = 9,
                    textSize = 17,
                    onClick = remember(planning) { planning::recover },
                )
            } else if (planningState.createPhase == "SUBMITTING") {
                // This shares the submit tag, so the same tag stays findable while saving.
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
        detailTopPadding = if (planningState.created != null) 40 else 16,
        detailWeight = if (planningState.created != null) FontWeight.Medium else FontWeight.SemiBold,
        detailColor = if (planningState.created != null) Ui.line.copy(alpha = 0.6f) else Color(0xFFF3F4F6),
        detailSpacing = if (planningState.created != null) 10 else 12,
        detailGap = if (planningState.created != null) 12 else 8,
        detailBottomPadding = if (planningState.created != null) 16 else 12,
    ) {
        MeetingPlanForm(
            name = name.value,
            firstId = firstId.value,
            secondId = secondId.value,
            planEnabled = planEnabled.value,
            fixedStart = start.value,
            fixedEnd = end.value,
            microphoneEnabled = microphone.value,
            sourceLabel = planningState.source.label,
            message = validationMessage ?: planningState.message,
            creating = planningState.creating,
            created = planningState.created,
            onNameChange = { name.value = it },
            onFirstIdChange = { firstId.value = it },
            onSecondIdChange = { secondId.value = it },
            onPlanEnabledChange = { planEnabled.value = it },
            onFixedStartChange = { start.value = it },
            onFixedEndChange = { end.value = it },
            onMicrophoneEnabledChange = { microphone.value = it },
            onJoinCreated = remember(model, planningState) {
                {
                    planningState.created?.let { model.prepareInvitationAndJoin(it.meetingId) }
                }
            },
            onRecover = remember(planning) {
                { planning.recover() }
            },
        )
    }
}
