package local.meeting.nativecheck

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

// Lists the meeting plans with create and refresh actions, a card per plan row, and the
// paging and back controls. Shows nothing while no planning is available.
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
                Label(row.title, emphasized = true)
                Label("${statusText(row.status)} · ${formatPlanTime(row.startTime)}")
                // An end time of zero or less is not shown.
                if (row.endTime > 0) Label("结束：${formatPlanTime(row.endTime)}")
                // Join is enabled only for ACTIVE or SCHEDULED rows and only while idle; the
                // meetingId suffix keeps each row's test tag unique.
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
        // Waits for busy to clear, so a list that is still loading is not reported as empty.
        if (snapshot.rows.isEmpty() && !snapshot.busy) Label("暂无会议记录。")
        // An empty cursor hides paging.
        if (snapshot.cursor.isNotEmpty()) PlanAction("加载更多", "meeting_plans_more", !snapshot.busy) { planning.loadPlans(append = true) }
        if (snapshot.message.isNotEmpty()) Label(snapshot.message)
        // Back is the only action left enabled while busy, so the screen can be left during a
        // load.
        PlanAction("返回", "meeting_plans_back", true, model::back)
    }
}
