/*
 * Routes the meeting feature to one screen per state of MeetingViewModel, choosing among the room,
 * home, planning, setup, prejoin and join pages from the session phase and the creation and
 * planning snapshots. MeetingScreen makes that choice on each recomposition. Each page calls back
 * into the model, and the model's new snapshots drive the next choice. The creation form keeps its
 * text in composition state keyed to the creation phase and the signed-in principal. MeetingCard
 * and MeetingAction give a shared card and button look, and their test tags name each element.
 */
package local.meeting.nativecheck

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * Private aliases for shared Ui colours, so the buttons and labels below use one palette.
 */
private val MeetingBlue = Ui.blue
private val MeetingSurface = Ui.bg
private val MeetingSecondary = Ui.sub

/**
 * Branch order matters: every in-room phase, including ENTERING, EXITING and CLEANUP_BLOCKED, wins
 * over any open form. HOME shows only when no creation or planning overlay is visible. Because of
 * the default onBack, going back retires the invitation continuation before model.back() runs.
 */
@Composable
fun MeetingScreen(
    model: MeetingViewModel,
    microphone: () -> Unit,
    logout: () -> Unit,
    invitations: MeetingInvitationsViewModel? = null,
    contactIds: List<String> = emptyList(),
    refreshContacts: () -> Unit = {},
    invite: (String) -> Unit = {},
    onBack: () -> Unit = {
        invitations?.retireContinuation()
        model.back()
    },
    contactsCanMore: Boolean = false,
    contactsBusy: Boolean = false,
    contactsFailed: Boolean = false,
    moreContacts: () -> Unit = {},
    text: MeetingTextViewModel? = null
) {
    val phase = model.snapshot.phase
    when {
        phase == MeetingPhase.ROOM ||
            phase == MeetingPhase.ENTERING ||
            phase == MeetingPhase.ENTER_UNKNOWN ||
            phase == MeetingPhase.EXITING ||
            phase == MeetingPhase.CLEANUP_BLOCKED ->
            MeetingRoomScreen(
                model = model,
                microphone = microphone,
                invitations = invitations,
                contacts = contactIds,
                refreshContacts = refreshContacts,
                invite = invite,
                canMore = contactsCanMore,
                contactsBusy = contactsBusy,
                contactsFailed = contactsFailed,
                moreContacts = moreContacts,
                text = text
            )

        // Home needs a non-null principal id, so a missing one is passed as an empty string.
        phase == MeetingPhase.HOME &&
            !model.creationSnapshot.visible &&
            !model.planningSnapshot.formVisible &&
            !model.planningSnapshot.listVisible ->
            MeetingHome(
                model = model,
                invitations = invitations,
                principalId = model.snapshot.principalId.orEmpty()
            )

        // A new plan form with no management target gets its own page. It must come before the
        // setup branch, which would also match formVisible.
        model.planningSnapshot.formVisible && model.planningSnapshot.management == null ->
            MeetingPlanForm(model)

        // Reached for the list, for a form with a management target, or for creation. The title
        // follows the same priority as the inner content: management, then list, then creation.
        model.planningSnapshot.listVisible ||
            model.planningSnapshot.formVisible ||
            model.creationSnapshot.visible ->
            MeetingSetupPage(
                title = when {
                    model.planningSnapshot.management != null -> "会议详情"
                    model.planningSnapshot.listVisible -> "我的会议与预约"
                    else -> "创建会议"
                },
                onBack = onBack,
                {}
            ) {
                // Management content wins over the plans list when both apply. If the list and
                // creation are both visible, the list is shown.
                when {
                    (model.planningSnapshot.formVisible || model.planningSnapshot.listVisible) &&
                        model.planningSnapshot.management != null ->
                        MeetingManagementContent(model)
                    model.planningSnapshot.listVisible ->
                        MeetingPlansContent(model)
                    model.creationSnapshot.visible ->
                        MeetingCreationContent(
                            model = model,
                            invitations = invitations,
                            onBack = onBack
                        )
                }
            }

        // When the model is joining automatically, the prejoin page is skipped and the join page
        // shows even in PREJOIN.
        phase == MeetingPhase.PREJOIN && !model.joiningAutomatically ->
            MeetingPrejoinPage(model = model, onBack = onBack)

        else ->
            MeetingJoinPage(
                model = model,
                onBack = onBack
            )
    }
}

@Composable
private fun MeetingCreationContent(
    model: MeetingViewModel,
    invitations: MeetingInvitationsViewModel?,
    onBack: () -> Unit
) {
    // All three fields share the same keys. Because the key is the boolean phase == INPUT, they
    // also reset to empty when the phase leaves INPUT, for example on submit.
    val snapshot = model.creationSnapshot
    // Fields are cleared whenever the form returns to input or the account changes.
    var title by remember(
        snapshot.phase == MeetingCreationPhase.INPUT,
        model.snapshot.principalId
    ) { mutableStateOf("") }
    var firstPeer by remember(
        snapshot.phase == MeetingCreationPhase.INPUT,
        model.snapshot.principalId
    ) { mutableStateOf("") }
    var secondPeer by remember(
        snapshot.phase == MeetingCreationPhase.INPUT,
        model.snapshot.principalId
    ) { mutableStateOf("") }
    MeetingCard(tag = "meeting_create_form") {
        Label("创建会议", size = 22, lineHeight = 28, bold = true)
        Label(
            "邀请已添加的联系人，准备 2–3 人小房。",
            Modifier.padding(top = 8.dp, bottom = 16.dp),
            color = MeetingSecondary
        )
        // The input fields and submit button exist only while canSubmit holds. In other states the
        // card shows only the status and result actions.
        if (snapshot.canSubmit) {
            CreationField(
                label = "会议主题",
                tag = "meeting_create_title",
                value = title,
                change = { title = it }
            )
            CreationField(
                label = "联系人账号",
                tag = "meeting_create_peer0",
                value = firstPeer,
                change = { firstPeer = it }
            )
            CreationField(
                label = "第二位联系人（可选）",
                tag = "meeting_create_peer1",
                value = secondPeer,
                change = { secondPeer = it }
            )
            // The first peer is always included, even when empty, and the second only when typed.
            // For example, "a" and "" give ["a"], and "a" and "b" give ["a", "b"].
            val peers = buildList {
                add(firstPeer)
                if (secondPeer.isNotEmpty()) add(secondPeer)
            }
            // Besides the shared form check, submit is disabled when the signed-in principal's own
            // id appears among the peers.
            val valid = LocalMeetingCreationOperation.validForm(title, peers) &&
                model.snapshot.principalId !in peers
            MeetingAction(
                "创建会议",
                "meeting_create_submit",
                valid,
                { model.submitCreate(title, peers) }
            )
        }
        // The polite live region lets accessibility services announce each phase change without
        // interrupting. Phases not listed fall to a message that depends on busy: a reconciling
        // message while busy, otherwise an unconfirmed one.
        Label(
            text = when (snapshot.phase) {
                MeetingCreationPhase.INPUT -> "填写会议主题与联系人账号。"
                MeetingCreationPhase.SUBMITTING -> "正在创建会议…"
                MeetingCreationPhase.CREATED -> "会议创建成功，请继续进入入会准备。"
                MeetingCreationPhase.NOT_CREATED ->
                    "本次未创建会议，请核实联系人关系后重新准备。"
                MeetingCreationPhase.FOREIGN -> "原创建尚未确认，请使用原账号核实。"
                else ->
                    if (snapshot.busy) "正在核实原创建结果…"
                    else "创建结果尚未确认，请核实原操作。"
            },
            modifier = Modifier
                .padding(top = 16.dp)
                .testTag("meeting_create_status")
                .semantics { liveRegion = LiveRegionMode.Polite },
            size = 12,
            lineHeight = 20,
            color = MeetingSecondary
        )
        // Only CREATED shows the result summary and the action that hands off to
        // continueCreatedMeeting. Missing title or locator values show as empty text.
        if (snapshot.phase == MeetingCreationPhase.CREATED) {
            Label(snapshot.title.orEmpty(), Modifier.padding(top = 16.dp), bold = true)
            Label(
                "${snapshot.participantCount} 人小房",
                Modifier.testTag("meeting_created_count")
            )
            Label(
                snapshot.locator.orEmpty(),
                Modifier
                    .padding(vertical = 12.dp)
                    .testTag("meeting_created_locator"),
                12,
                18
            )
            MeetingAction(
                "继续核实加入",
                "meeting_create_join",
                true,
                { model.continueCreatedMeeting() }
            )
        }
        // Reconcile is offered on canReconcile alone, separately from the phase switch above, so
        // it can appear beside any status message.
        if (snapshot.canReconcile) {
            MeetingAction(
                "核实原创建",
                "meeting_create_query",
                true,
                { model.reconcileCreate() }
            )
        }
        // Starting over retires the invitation continuation before reopening creation, in the same
        // order the default back action uses.
        if (snapshot.phase == MeetingCreationPhase.NOT_CREATED) {
            MeetingAction(
                "重新准备会议",
                "meeting_create_again",
                true,
                {
                    invitations?.retireContinuation()
                    model.openCreate()
                }
            )
        }
    }
    // The close button sits outside the card and is always enabled, so the user can leave in every
    // creation phase.
    MeetingAction("返回", "meeting_create_close", true, onBack, secondary = true)
}

@Composable
private fun CreationField(
    label: String,
    tag: String,
    value: String,
    change: (String) -> Unit
) {
    // Passes an empty string as the positional fourth argument, so every creation field uses the
    // same value there.
    MeetingSetupField(
        label = label,
        tag = tag,
        value = value,
        "",
        change = change
    )
}

@Composable
private fun MeetingCard(
    tag: String,
    content: @Composable ColumnScope.() -> Unit
) {
    // Modifier order matters here. Clipping before background rounds the fill, padding after
    // background keeps content inside the coloured area, and the test tag covers the whole card.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Ui.surface)
            .padding(24.dp)
            .testTag(tag),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        content = content
    )
}

@Composable
private fun MeetingAction(
    label: String,
    tag: String,
    enabled: Boolean,
    onClick: () -> Unit,
    compact: Boolean = false,
    secondary: Boolean = false
) {
    // Compact buttons wrap their label, and others fill the width. The 48dp minimum height applies
    // to both.
    Box(
        Modifier
            .then(if (compact) Modifier else Modifier.fillMaxWidth())
            .heightIn(min = 48.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(
                when {
                    // Secondary is checked first, so a secondary button keeps the surface colour
                    // even when disabled. Only primary buttons switch between blue and the
                    // disabled colour.
                    secondary -> MeetingSurface
                    enabled -> MeetingBlue
                    else -> Ui.disabled
                }
            )
            .testTag(tag)
            .clickable(
                enabled = enabled,
                role = Role.Button,
                onClick = onClick
            )
            .padding(horizontal = 12.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center
    ) {
        // White text appears only on an enabled primary button. Secondary and disabled buttons
        // share the secondary text colour.
        Label(
            label,
            size = if (compact) 12 else 14,
            bold = true,
            color = if (enabled && !secondary) Color.White else MeetingSecondary
        )
    }
}
