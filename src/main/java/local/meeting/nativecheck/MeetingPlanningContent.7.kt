package local.meeting.nativecheck

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction

@Composable
fun MeetingPlansContent(model: MeetingViewModel) {
    // This flag is not saved, so a fresh entry into composition loads plans again. Later changes
    // to config or the signed-in user restart the effect, but the fetch is skipped because the
    // flag stays true. Only the refresh button reloads after that.
    var loaded by remember { mutableStateOf(false) }
    LaunchedEffect(model.config, model.signedInUser?.id) {
        if (!loaded) {
            model.refreshPlans(limit = 50)
            loaded = true
        }
    }
    MeetingPlanForm(model)
    Row(horizontalArrangement = Arrangement.spacedBy(Ui.gap_sm)) {
        UiButton("刷新", "btn_meeting_plans_refresh", enabled = !model.planning.operationInProgress, modifier = Modifier.weight(1f)) { model.refreshPlans(limit = 50) }
        // Load more is only possible while the server has returned a next cursor.
        UiButton("加载更多", "btn_meeting_plans_more", enabled = !model.planning.operationInProgress && model.planning.nextPlanCursor != null, secondary = true, modifier = Modifier.weight(1f)) { model.loadMorePlans() }
    }
    if (model.planning.operationInProgress) {
        ProductionLinearIndicator(Modifier.fillMaxWidth().testTag("meeting_plans_progress"))
    }
    val plans = model.planning.plans
    if (plans.isEmpty()) {
        EmptyState("暂无计划", "计划入口已可用；如需创建请先在部署环境启用 FEATURE_MEETING_PLANS_ENABLED。")
    }
    // Test tags use the list position, so a tag follows the slot and not the plan when the list
    // changes.
    plans.forEachIndexed { index, plan ->
        BusinessCard(
            plan.title,
            plan.id,
            plan.status,
            selected = model.activePlanId == plan.id,
            enabled = !model.planning.operationInProgress,
            modifier = Modifier.fillMaxWidth().testTag("btn_meeting_open_plan_$index"),
            supporting = {
                UiSupportingLabel("开始 ${plan.startAt}", modifier = Modifier.testTag("meeting_plan_time_$index"))
                plan.description?.let { UiSupportingLabel(it, maxLines = 3, modifier = Modifier.testTag("meeting_plan_description_$index")) }
            },
            onClick = { model.loadPlan(plan.id) },
        )
    }
    // indexOfFirst gives -1 when the active plan is not among the loaded plans, and takeIf then
    // hides the action card. An empty list or a null activePlanId also hides it.
    plans.indexOfFirst { it.id == model.activePlanId }.takeIf { it >= 0 }?.let { index ->
        BusinessCard("计划操作", supporting = {
            Row(horizontalArrangement = Arrangement.spacedBy(Ui.gap_sm)) {
                UiButton("启动", "btn_meeting_plan_start", enabled = !model.planning.operationInProgress, modifier = Modifier.weight(1f)) { model.controlPlan(PlanControlAction.StartMeeting) }
                UiButton("取消", "btn_meeting_plan_cancel", enabled = !model.planning.operationInProgress, destructive = true, modifier = Modifier.weight(1f)) { model.controlPlan(PlanControlAction.CancelPlan) }
            }
            UiButton("加载选中计划详情", "btn_meeting_plan_detail", enabled = !model.planning.operationInProgress, secondary = true) { model.loadPlan(plans[index].id) }
        })
    }
}

@Composable
fun MeetingManagementContent(model: MeetingViewModel) {
    val planning = model.planning
    // This is saved so an open cancel sheet survives a configuration change.
    var cancelConfirmation by rememberSaveable { mutableStateOf(false) }
    LaunchedEffect(model.activeMeetingId, model.signedInUser?.id) {
        // A null or blank meeting ID never triggers a fetch. A new meeting or user refetches.
        model.activeMeetingId?.takeIf { it.isNotBlank() }?.let(planning::refreshManagement)
    }
    if (planning.operationInProgress) {
        ProductionLinearIndicator(Modifier.fillMaxWidth().testTag("meeting_management_progress"))
    }
    val management = planning.management
    // Without management data nothing below renders, including the cancel card.
    if (management == null) {
        EmptyState("暂无管理数据", "输入会议 ID 后点击加载。")
        return
    }
    val actionsEnabled = !planning.operationInProgress
    val controls = planning.controls
    BusinessCard("会议管理", management.statusLabel, supporting = {
        UiButton("刷新", "btn_meeting_management_refresh", enabled = actionsEnabled, secondary = true) { planning.refreshManagement(management.meetingId) }
        management.members.forEachIndexed { index, member ->
            val userId = member.userId
            // Microphone permissions live in the control state, matched to the managed member by user ID.
            val controlMember = controls?.members?.firstOrNull { it.userId == userId }
            // Request and rejection counts show for every member. Actions are skipped for the
            // signed-in user's own entry, and a match on either display name or ID is enough to
            // skip them.
            BusinessCard(member.displayName, member.role, supporting = {
                UiSupportingLabel("请求麦 ${member.requestCount} · 被拒 ${member.rejectionCount}", modifier = Modifier.testTag("meeting_manage_stats_$index"))
                if (member.displayName == model.signedInUser?.displayName || member.userId == model.signedInUser?.id) return@BusinessCard
                val confirmation = remember(member.userId) { mutableStateOf(false) }
                Row(horizontalArrangement = Arrangement.spacedBy(Ui.gap_sm)) {
                    UiButton(if (member.role == "COHOST") "撤销联席主持" else "设为联席主持", "btn_meeting_set_cohost_$index", enabled = actionsEnabled, modifier = Modifier.weight(1f)) { planning.manage(if (member.role == "COHOST") "REVOKE_COHOST" else "SET_COHOST", userId) }
                    // The first tap only arms the button and the second tap sends
                    // REMOVE_PARTICIPANT. The armed state is keyed by user ID, so it stays with
                    // the member and not the list slot. It is not saved, so a configuration change
                    // disarms it.
                    UiButton(if (confirmation.value) "确认移除" else "移除", "btn_meeting_remove_participant_$index", enabled = actionsEnabled, destructive = true, modifier = Modifier.weight(1f)) {
                        if (confirmation.value) planning.manage("REMOVE_PARTICIPANT", userId) else confirmation.value = true
                    }
                }
                controlMember?.let { control ->
                    UiButton(if (control.microphoneAllowed) "禁止麦克风" else "允许麦克风", "btn_meeting_microphone_$index", enabled = actionsEnabled, secondary = true) { planning.control(if (control.microphoneAllowed) "DENY_MICROPHONE" else "ALLOW_MICROPHONE", userId) }
                }
                UiSupportingLabel("移除为不可撤销操作；再次点击后执行。", modifier = Modifier.testTag("meeting_remove_help_$index"))
            })
        }
        controls?.let { meetingControls ->
            val handRaised = meetingControls.handRaised
            BusinessCard("会议控制", supporting = {
                Row(horizontalArrangement = Arrangement.spacedBy(Ui.gap_sm)) {
                    // The label and the action are both taken from the control state at
                    // composition time, so each tap sends the opposite of the state shown.
                    UiButton(if (meetingControls.locked) "解锁会议" else "锁定会议", "btn_meeting_lock", enabled = actionsEnabled, modifier = Modifier.weight(1f)) { planning.control(if (meetingControls.locked) "UNLOCK" else "LOCK") }
                    UiButton(if (handRaised) "放下手" else "举手", "btn_meeting_raise_hand", enabled = actionsEnabled, secondary = true, modifier = Modifier.weight(1f)) { planning.control(if (handRaised) "LOWER_HAND" else "RAISE_HAND") }
                }
            })
        }
    })
    BusinessCard("计划取消", management.statusLabel, supporting = {
        UiButton("取消会议", "btn_meeting_plan_cancel_open", enabled = actionsEnabled, destructive = true) { cancelConfirmation = true }
    })
    // Cancelling affects every participant, so it is confirmed in a sheet first.
    if (cancelConfirmation) {
        UiSheet(onDismiss = { cancelConfirmation = false }) {
            Label("此操作将对所有参会者生效。", color = Ui.sub)
            UiButton("确认", "meeting_plan_cancel_confirm", enabled = actionsEnabled, destructive = true) {
                // The sheet is closed before the request is sent, so it never stays open while the
                // operation runs.
                cancelConfirmation = false
                planning.manage("CANCEL")
            }
            // This has no enabled flag, so dismissing works even during an operation.
            UiButton("取消", "meeting_plan_cancel_dismiss", secondary = true) { cancelConfirmation = false }
        }
    }
}

@Composable
fun MeetingPlanForm(model: MeetingViewModel) {
    var titleValue by rememberSaveable { mutableStateOf("") }
    var startValue by rememberSaveable { mutableStateOf("") }
    var mode by rememberSaveable { mutableStateOf("AUDIO_VIDEO") }
    var descriptionValue by rememberSaveable { mutableStateOf("") }
    var capacityValue by rememberSaveable { mutableStateOf("") }
    // The parsed value is null when the text is blank or not a positive integer.
    val capacityParsed = resourcePositiveInt(capacityValue)
    // A blank capacity is valid and sends null. For example, "" is valid, while "0" and "abc" show
    // the error and block creation.
    val capacityValid = capacityValue.isBlank() || capacityParsed != null
    Text("新建计划", modifier = Modifier.testTag("meeting_plan_form_title"))
    PlanField("标题", "最多100字符", titleValue) { titleValue = it }
    PlanField("开始时间", "ISO 日期时间或 Unix 秒", startValue) { startValue = it }
    Row(horizontalArrangement = Arrangement.spacedBy(Ui.gap_sm)) {
        PlanOption("音视频", "AUDIO_VIDEO", "btn_meeting_plan_mode_audio_video", mode == "AUDIO_VIDEO") { mode = "AUDIO_VIDEO" }
        PlanOption("仅音频", "AUDIO_ONLY", "btn_meeting_plan_mode_audio_only", mode == "AUDIO_ONLY") { mode = "AUDIO_ONLY" }
    }
    UiHelpText("仅选择默认会议参数；会议 ID、令牌与入会策略由服务端生成。")
    PlanField("描述", "最多1000字符（可空）", descriptionValue) { descriptionValue = it }
    PlanField("容量", "可空；启用后仅控制发起入会", capacityValue) { capacityValue = it }
    if (!capacityValid) {
        Text("容量需为正整数，且受部署容量与会议配置共同限制", modifier = Modifier.testTag("meeting_plan_capacity_error"))
    }
    UiButton("创建计划", "btn_meeting_plan_create", enabled = !model.planning.operationInProgress && titleValue.isNotBlank() && startValue.isNotBlank() && capacityValid) {
        // The fields are cleared as soon as the call is made, whatever the outcome. Mode keeps its
        // last choice.
        model.createPlan(titleValue, startValue, mode, descriptionValue, capacityParsed)
        titleValue = ""
        startValue = ""
        descriptionValue = ""
        capacityValue = ""
    }
}

@Composable
private fun PlanField(label: String, hint: String, value: String, onChange: (String) -> Unit) {
    // The field is single-line, so the IME shows Done instead of inserting a newline.
    UiTextField(
        value = value,
        onValueChange = onChange,
        label = label,
        modifier = Modifier.fillMaxWidth(),
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
        singleLine = true,
        supportingText = hint,
    )
}

@Composable
private fun PlanOption(label: String, hint: String, testTag: String, selected: Boolean, onClick: () -> Unit) {
    BusinessCard(label, hint, selected = selected, modifier = Modifier.testTag(testTag), onClick = onClick)
}

@Composable
private fun PlanAction(label: String, hint: String, enabled: Boolean = true, onClick: () -> Unit) {
    BusinessCard(label, hint, supporting = {
        Button(onClick = onClick, enabled = enabled, modifier = Modifier.fillMaxWidth().heightIn(min = Ui.touch_min)) { Text(label) }
    })
}
