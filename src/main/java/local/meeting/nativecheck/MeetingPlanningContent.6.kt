package local.meeting.nativecheck

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

// Lays out the meeting management panel: title, status, refresh, the member
// list with admit, role and microphone actions, and the meeting controls.
@Composable
fun MeetingManagementContent(model: MeetingViewModel) {
    // Drives the confirmation sheet below; the cancel/end button only sets it, and CANCEL is sent
    // from the sheet.
    var known by remember { mutableStateOf(false) }
    val planning = model.planning ?: return
    val management = planning.snapshot.management ?: return
    // Renders nothing unless the caller appears exactly once among the members; a missing or
    // duplicated entry hides the whole panel.
    val me = management.members.singleOrNull { it.principalId == management.principalId } ?: return
    val host = me.role == "HOST"
    val manage = me.role in setOf("HOST", "COHOST")
    // Mutating actions stay disabled while a request is running or an earlier change is
    // unconfirmed, and once the meeting is neither active nor scheduled.
    val actionable = !planning.snapshot.busy &&
        !planning.snapshot.mutationUnconfirmed &&
        management.status in setOf("ACTIVE", "SCHEDULED")
    // In-room controls also need verified control state on top of the general gate.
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
        ) { planning.refreshManagement() }
        // Lifecycle data counts only when it is for this meeting, active, shown in the room, and
        // for the same principal; otherwise only management members are listed.
        val accountingState = model.lifecycleState?.takeIf {
            it.meetingId == management.meetingId &&
                it.phase == "ACTIVE" &&
                model.snapshot.phase == MeetingPhase.ROOM &&
                model.snapshot.principalId == management.principalId
        }
        (management.members.map { it.principalId } +
            (accountingState?.members?.map { it.principalId }.orEmpty())).distinct().forEach { principalId ->
            val member = management.members.singleOrNull { it.principalId == principalId }
            val accountingMember = accountingState?.members?.singleOrNull { it.principalId == principalId }
            val displayRole = member?.role ?: accountingMember?.role
            // Management admission wins whenever that member exists, so lifecycle state only
            // describes principals missing from management.
            val displayAdmission = if (member != null) {
                when (member.admission) {
                    "ADMITTED" -> "已准入"
                    "WAITING" -> "等候准入"
                    "REJECTED" -> "未获准入"
                    else -> "准入待核实"
                }
            } else {
                when (accountingMember?.state) {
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
            // Removal needs both views to agree: the management role and the lifecycle role are
            // both host, and the target is another active plain member.
            val liveAccountingMember = accountingMember?.takeIf {
                host &&
                    accountingState?.role == "HOST" &&
                    principalId != management.principalId &&
                    it.role == "MEMBER" &&
                    it.state == "ACTIVE"
            }
            if (liveAccountingMember != null) {
                PlanAction(
                    "移除成员",
                    "meeting_remove_${principalId}",
                    actionable && !model.lifecycleBusy,
                ) { model.removeMeetingMember(principalId) }
            }
            if (member != null) {
                if (manage && member.role == "MEMBER" && member.admission == "WAITING") {
                    PlanAction("允许加入", "meeting_admit_${principalId}", actionable) { planning.manage("ADMIT", principalId) }
                    PlanAction("拒绝加入", "meeting_reject_${principalId}", actionable) { planning.manage("REJECT", principalId) }
                }
                // Only the host changes roles, never their own, and only for admitted members.
                if (host && principalId != management.principalId && member.admission == "ADMITTED") {
                    PlanAction(
                        if (member.role == "COHOST") "撤销联席主持人" else "设为联席主持人",
                        "meeting_cohost_${principalId}",
                        actionable,
                    ) {
                        planning.manage(
                            if (member.role == "COHOST") "REVOKE_COHOST" else "PROMOTE_COHOST",
                            principalId,
                        )
                    }
                    PlanAction("移交主持人", "meeting_transfer_${principalId}", actionable) { planning.manage("TRANSFER_HOST", principalId) }
                }
                // Null when controls are absent or the entry is not unique, which hides the
                // raised-hand label and the microphone toggle.
                val live = planning.snapshot.controls?.members?.singleOrNull { it.principalId == principalId }
                if (live?.handRaised == true) Label("已举手")
                if (manage && member.role == "MEMBER" && member.admission == "ADMITTED" && live != null && management.status == "ACTIVE") {
                    PlanAction(
                        if (live.microphoneAllowed) "禁止发言" else "允许手动开启麦克风",
                        "meeting_mic_policy_${principalId}",
                        room,
                    ) { planning.setMicrophonePolicy(principalId, !live.microphoneAllowed) }
                }
            }
        }
        // Room controls appear only for an active meeting with loaded controls.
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
                ) { planning.lock(!controls.locked) }
            }
            // A missing or duplicated own entry counts as not raised, so the button offers to
            // raise.
            val raised = controls.members.singleOrNull { it.principalId == management.principalId }?.handRaised == true
            PlanAction(
                if (raised) "放下举手" else "举手",
                "meeting_raise_hand",
                room,
            ) { planning.raiseHand(!raised) }
        }
        if (host && management.status in setOf("SCHEDULED", "ACTIVE")) {
            PlanAction(
                if (management.status == "SCHEDULED") "取消预约" else "结束会议",
                "meeting_plan_cancel",
                actionable,
            ) { known = true }
        }
        if (planning.snapshot.message.isNotEmpty()) {
            Label(planning.snapshot.message, Modifier.testTag("meeting_management_message"))
        }
    }
    if (known) {
        UiSheet(
            if (management.status == "SCHEDULED") "取消预约？" else "结束所有人的会议？",
            { known = false },
        ) {
            UiButton(
                if (management.status == "SCHEDULED") "取消预约" else "结束会议",
                "meeting_plan_cancel",
                UiTone.DANGER,
                actionable,
            ) { planning.manage("CANCEL"); known = false }
            UiButton("保留", tone = UiTone.SECONDARY) { known = false }
        }
    }
}
