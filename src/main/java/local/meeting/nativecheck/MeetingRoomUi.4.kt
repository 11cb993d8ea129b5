package local.meeting.nativecheck

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Meeting room sheet body: the invite row, the member list, the management toggle
 * and the member refresh button.
 */
@Composable
internal fun ColumnScope.MeetingRoomScreenContent(
    model: MeetingViewModel,
    managementOpen: MutableState<Boolean>,
    snapshot: MeetingSnapshot,
    selectedTab: MutableState<String>,
    onInviteOpen: () -> Unit,
    canRemoveMembers: Boolean,
) {
    UiCard {
        Row(
            Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(horizontal = 16.dp).testTag("meeting_invite_open")
                .clickable(role = Role.Button) { setSelectedTab(selectedTab, "invite"); onInviteOpen() },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            StitchAsset(R.drawable.stitch_22_3, Modifier.size(24.dp), Ui.blue)
            Label("邀请成员", Modifier.weight(1f).padding(start = 12.dp), fontWeight = FontWeight.Medium)
            StitchAsset(R.drawable.stitch_22_4, Modifier.size(20.dp), Color(0xFFA0A6B2))
        }
    }
    val lifecycle = model.lifecycleState
    val members = lifecycle?.members
    val managementMembers = model.planningSnapshot.management
    if (members == null && managementMembers == null) Label("成员信息尚未取得，请刷新。", color = Ui.sub)
    if (!isManagementOpen(managementOpen) && (members != null || managementMembers != null)) {
        UiCard {
            // Management ids come first, then lifecycle ids; distinct keeps each id's first
            // position, so management [a, b] plus lifecycle [b, c] lists a, b, c.
            listOf<String>(*((managementMembers?.members ?: emptyList()).map { it.principalId } + ((members ?: emptyList()).map { it.principalId })).distinct().toTypedArray<String>()).forEachIndexed { index, accountId ->
                if (index > 0) Box(Modifier.fillMaxWidth().height(1.dp).background(Ui.line))
                // singleOrNull yields null when an id appears twice in one list, so that list then
                // contributes nothing for the row.
                val member = members?.singleOrNull { it.principalId == accountId }
                val managed = managementMembers?.members?.singleOrNull { it.principalId == accountId }
                // A management role overrides the lifecycle role; any unrecognised or missing role
                // is labelled as an ordinary member.
                val role = managed?.role ?: member?.role
                val roleLabel = when (role) { "HOST" -> "主持人"; "COHOST" -> "联席主持人"; else -> "成员" }
                val admission = when (managed?.admission) { "WAITING" -> " · 等候准入"; "REJECTED" -> " · 未获准入"; else -> "" }
                // Removal is judged only from the lifecycle entry, so an id known only from
                // management data is never removable.
                RoomMemberRow(accountId, accountLabel(accountId), roleLabel + (if (accountId == snapshot.principalId) " · 我" else "") + admission, removable = canRemoveMembers && member?.role == "MEMBER" && member.state == "ACTIVE", enabled = !model.lifecycleBusy, locked = accountId == snapshot.principalId && snapshot.microphone == MicrophoneState.OFF) { model.removeMeetingMember(accountId) }
            }
        }
    }
    if (managementMembers != null) {
        // Host tools are titled only when the own entry in the management list is HOST or COHOST.
        val hostCapability = managementMembers.members.singleOrNull { it.principalId == snapshot.principalId }?.role in setOf("HOST", "COHOST")
        val title = if (hostCapability) "主持人工具" else "发言与举手"
        UiButton(if (isManagementOpen(managementOpen)) "收起$title" else title, testTag = "meeting_management_toggle", secondary = true, onClick = { setManagementOpen(managementOpen, !isManagementOpen(managementOpen)) })
        if (isManagementOpen(managementOpen)) MeetingManagementContent(model)
    }
    // The message shows unless the panel is open with management data loaded; red marks an
    // unconfirmed change.
    if (!isManagementOpen(managementOpen) || managementMembers == null) if (model.planningSnapshot.message.isNotBlank()) Label(model.planningSnapshot.message, Modifier.testTag("meeting_management_message"), textSize = 13, lineHeight = 20, color = if (model.planningSnapshot.mutationUnconfirmed) Ui.red else Ui.sub)
    // Both sources are refreshed; with no planning object only the lifecycle reloads.
    UiButton("刷新成员", testTag = "meeting_members_refresh", enabled = !model.lifecycleBusy, secondary = true, onClick = { model.refreshMeetingLifecycle(); model.planning?.refreshManagement(snapshot.meetingId) })
}
