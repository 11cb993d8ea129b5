/*
 * Holds the meeting-planning screen state in one Compose-observable snapshot, sends every server
 * request through the injected transport, and applies replies on the dispatcher. A session must be
 * attached before any request starts. Detach, hide and each new request bump counters, so late
 * replies from older work are dropped. An unconfirmed creation stays in pending across hide and
 * detach, and reconcile asks for its receipt until a definite answer arrives. Management and
 * control mutations need a confirmed state and accept only replies whose revision moved forward,
 * while admission checks run on their own counter and busy flag.
 */
package local.meeting.nativecheck

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

/**
 * dispatch must run the given block where snapshot is owned; now is used only to reject past start
 * times, and policy receives each verified controls state.
 */
class MeetingPlanning(
    private val transport: MeetingPlanningTransport,
    private val dispatch: ((() -> Unit) -> Unit),
    private val now: () -> Long = { System.currentTimeMillis() },
    private val policy: (MeetingControls) -> Unit = {},
) {
    // busy blocks every request-based operation except admission, which is guarded by
    // admissionBusy instead.
    var snapshot by mutableStateOf(MeetingPlanningSnapshot(true)); private set
    private var session: LocalRequestSession? = null
    // Bumped only by detach, so callbacks created under an earlier session are ignored even if
    // their request token still matches.
    private var generation = 0L
    // Shared token for create, receipt, list, management, controls, manage and control; each new
    // request, and each hide, supersedes whatever reply was outstanding.
    private var request = 0L
    private var admissionRequest = 0L
    // The creation whose outcome is not yet known; detach and hide keep it, and only a definite
    // Planned, NotPlanned or posted Invalid reply clears it.
    private var pending: MeetingPlanOperation? = null
    // Set only for immediate meetings (start 0) and fired at most once, when the creation is
    // confirmed.
    private var joinCreated: ((String) -> Unit)? = null
    // The identity comparison refuses a reply bound to a replaced session even if the new session
    // is equal by value.
    private fun live(s: LocalRequestSession? = session) = s != null && s === session && LocalContactsClient(s).isUsable()
    fun attach(s: LocalRequestSession) {
        // Detaching first bumps all counters, so nothing from the previous session can land in the
        // new one.
        detach(); session = s
        // A leftover pending creation shows as UNKNOWN for the same principal, which reconcile can
        // query, and as FOREIGN otherwise; submit refuses either way while pending is set.
        snapshot = MeetingPlanningSnapshot(
            true,
            createPhase = pending?.let { if (it.principalId == s.principalId) "UNKNOWN" else "FOREIGN" } ?: "INPUT",
        )
    }
    fun detach() {
        generation += 1; request += 1; admissionRequest += 1; joinCreated = null; session = null
        snapshot = MeetingPlanningSnapshot(true)
    }
    fun openForm() {
        // Reopening clears any earlier created result and management view; createPhase follows the
        // same pending rule as attach.
        if (live() && !snapshot.busy) snapshot = snapshot.copy(formVisible = true, listVisible = false, createPhase = pending?.let { if (it.principalId == session?.principalId) "UNKNOWN" else "FOREIGN" } ?: "INPUT", created = null, message = "", management = null, controls = null, controlsVerified = false)
    }
    fun hide() {
        // Bumping request discards the in-flight reply, which is why busy can be forced false
        // here.
        request += 1; joinCreated = null; invalidateAdmission()
        // A pending creation becomes UNKNOWN rather than staying SUBMITTING, since its reply will
        // no longer be applied.
        snapshot = snapshot.copy(formVisible = false, listVisible = false, busy = false, createPhase = if (pending == null) snapshot.createPhase else "UNKNOWN", management = null, controls = null, message = "", controlsVerified = false)
    }
    fun invalidateAdmission() {
        admissionRequest += 1
        snapshot = snapshot.copy(admission = null, admissionBusy = false)
    }
    // Delivers a result at most once, on the dispatcher, and only while the request and session are still current.
    private fun <T> callback(owner: LocalRequestSession, token: Long, consume: (T) -> Unit): (T) -> Unit {
        // Captured now so a detach between request and reply invalidates it.
        val ownerGeneration = generation
        val finished = AtomicBoolean()
        return { value ->
            if (finished.compareAndSet(false, true)) dispatch {
                if (ownerGeneration == generation && token == request && live(owner)) {
                    // busy is cleared before consume so that a consume chaining another request,
                    // as refreshManagement and manage do with refreshControls, passes the busy
                    // check.
                    snapshot = snapshot.copy(busy = false)
                    consume(value)
                }
            }
        }
    }

    // Start and end of 0 mark an immediate meeting, so the clock check in submit is skipped and
    // onJoin is kept.
    fun quickStart(onJoin: (String) -> Unit) = submit("即时会议", emptyList(), 0L, 0L, false, onJoin)

    fun submit(title: String, peers: List<String>, start: Long, end: Long, waiting: Boolean, onJoin: ((String) -> Unit)? = null) {
        val s = session ?: return
        // Only one creation at a time, and only from the visible form in INPUT phase.
        if (!live() || snapshot.busy || pending != null || !snapshot.formVisible || snapshot.createPhase != "INPUT") return
        // A fresh UUID per submit; sorting the peers gives the same list whatever order the
        // contacts were picked in.
        val op = MeetingPlanOperation(
            s.principalId,
            UUID.randomUUID().toString(),
            title,
            peers.sorted().toList(),
            start,
            end,
            waiting,
        )
        // Start 0 skips the future-time check; for example start 1000 with now() at 2000 is
        // rejected before any request.
        if (!op.valid() || (start != 0L && start < now())) {
            snapshot = snapshot.copy(message = "请填写有效主题、联系人和未来的开始/结束时间。"); return
        }
        // pending is set before the request so a lost reply still leaves something for reconcile.
        pending = op; joinCreated = if (start == 0L) onJoin else null; performCreation(s, op, post = true)
    }

    fun reconcile() {
        val s = session ?: return
        val op = pending ?: return
        // Only the principal that created the operation may ask for its receipt.
        if (!live() || snapshot.busy || op.principalId != s.principalId) return
        performCreation(s, op, post = false)
    }

    private fun performCreation(s: LocalRequestSession, op: MeetingPlanOperation, post: Boolean) {
        // Incrementing here also supersedes any outstanding reply of the other request kinds.
        val token = ++request
        snapshot = snapshot.copy(busy = true, createPhase = if (post) "SUBMITTING" else "UNKNOWN", message = "")
        // A Planned reply counts only if it echoes this exact operation and carries an id that
        // passes MeetingPlanningClient.id.
        val callback = callback<MeetingPlanResult>(s, token) { result ->
            val planned = (result as? MeetingPlanResult.Planned)?.takeIf { it.operation == op && MeetingPlanningClient.id(it.meetingId) }
            when {
                planned != null -> {
                    pending = null; snapshot = snapshot.copy(createPhase = "CREATED", created = planned, message = "会议已保存；加入前仍需核验当前准入状态。")
                    // joinCreated is cleared before it is invoked so a re-entrant call cannot fire
                    // it twice.
                    val join = joinCreated; joinCreated = null; join?.invoke(planned.meetingId)
                }
                result is MeetingPlanResult.NotPlanned && result.operation == op -> {
                    pending = null; joinCreated = null
                    snapshot = snapshot.copy(createPhase = "INPUT", message = "本次未创建会议。请检查联系人关系后重新保存。")
                }
                // Invalid ends the operation only after a post; on a receipt it falls to the else
                // branch, which, like any mismatched operation or Unavailable, marks UNKNOWN and
                // keeps pending for reconcile.
                post && result is MeetingPlanResult.Invalid && result.operation == op -> {
                    pending = null; joinCreated = null
                    snapshot = snapshot.copy(createPhase = "INPUT", message = "服务器未接受本次参数。请检查时间与本机时钟后重新保存。")
                }
                else -> snapshot = snapshot.copy(createPhase = "UNKNOWN", message = "创建结果尚未确认。请核实原操作；未查询到记录不代表未创建。")
            }
        }
        try {
            // A throwing transport is treated as an Unavailable reply, which lands in UNKNOWN.
            if (post) transport.create(s, op, callback) else transport.receipt(s, op, callback)
        } catch (e: Exception) { callback(MeetingPlanResult.Unavailable) }
    }

    fun loadPlans(more: Boolean = false) {
        val s = session ?: return
        // Paging on needs a non-empty cursor, so an empty cursor after the last page stops further
        // loads.
        if (!live() || snapshot.busy || (more && snapshot.cursor.isEmpty())) return
        val cursor = if (more) snapshot.cursor else ""; val token = ++request
        snapshot = snapshot.copy(formVisible = false, listVisible = true, busy = true, management = null, controls = null, message = "", controlsVerified = false)
        // rows is read when the reply arrives, so appending uses the list as it stands then.
        val callback = callback<MeetingPlanPage?>(s, token) { page ->
            if (page == null) snapshot = snapshot.copy(message = "预约列表未能核实，请重新刷新。")
            else {
                // Example: existing ids a,b plus page ids b,c give four rows but three distinct
                // ids, so the cursor is reset and rows are left unchanged.
                val rows = (if (more) snapshot.rows else emptyList()) + page.rows
                // Duplicate ids mean the list shifted between pages.
                if (rows.map { it.meetingId }.distinct().size != rows.size) snapshot = snapshot.copy(cursor = "", message = "列表发生变化，请从头刷新。")
                else snapshot = snapshot.copy(rows = rows, cursor = page.nextCursor)
            }
        }
        try { transport.plans(s, cursor, callback) } catch (e: Exception) { callback(null) }
    }

    fun refreshManagement(id: String) {
        val s = session ?: return
        if (!live() || snapshot.busy || !MeetingPlanningClient.id(id)) return
        // Old management and controls stay visible only while refreshing the same meeting for the
        // same principal.
        val same = snapshot.management?.principalId == s.principalId && snapshot.management?.meetingId == id
        val token = ++request
        snapshot = snapshot.copy(busy = true, management = if (same) snapshot.management else null, controls = if (same) snapshot.controls else null, message = "", controlsVerified = false)
        val callback = callback<MeetingManagement?>(s, token) { management ->
            if (management == null || management.principalId != s.principalId || management.meetingId != id) {
                // Setting mutationUnconfirmed blocks manage and control until a later refresh
                // succeeds.
                snapshot = snapshot.copy(mutationUnconfirmed = true, message = "会议管理状态未能核实。")
            } else {
                snapshot = snapshot.copy(management = management, mutationUnconfirmed = false)
                // Runs after the callback cleared busy, so controls load straight after
                // management.
                refreshControls(id)
            }
        }
        try { transport.management(s, id, callback) } catch (e: Exception) { callback(null) }
    }

    private fun refreshControls(id: String) {
        val s = session ?: return
        // From a callback this passes because busy was just cleared; a direct call while busy is
        // ignored.
        if (!live() || snapshot.busy) return
        val token = ++request
        snapshot = snapshot.copy(busy = true, controlsVerified = false)
        // policy only ever sees controls that match this principal and meeting.
        val callback = callback<MeetingControls?>(s, token) { controls ->
            if (controls == null || controls.principalId != s.principalId || controls.meetingId != id) {
                snapshot = snapshot.copy(message = "发言与举手状态未能核实，请刷新后再操作。", controlsVerified = false)
            } else { snapshot = snapshot.copy(controls = controls, controlsVerified = true); policy(controls) }
        }
        try { transport.controls(s, id, callback) } catch (e: Exception) { callback(null) }
    }

    fun manage(action: String, target: String = "") {
        val s = session ?: return
        val current = snapshot.management ?: return
        if (!live() || snapshot.busy || snapshot.mutationUnconfirmed || current.principalId != s.principalId) return
        // The caller must appear exactly once among the members, otherwise nothing is sent.
        val own = current.members.singleOrNull { it.principalId == s.principalId } ?: return
        val selected = current.members.singleOrNull { it.principalId == target }
        // TRANSFER_HOST needs an admitted member other than the caller; a target matching no
        // member, or several, leaves selected null and is refused.
        val allowed = when (action) {
            "CANCEL" -> own.role == "HOST" && target.isEmpty()
            "TRANSFER_HOST" -> own.role == "HOST" && selected?.principalId != s.principalId && selected?.admission == "ADMITTED"
            "SET_COHOST" -> own.role == "HOST" && selected?.role == "MEMBER" && selected.admission == "ADMITTED"
            "REVOKE_COHOST" -> own.role == "HOST" && selected?.role == "COHOST"
            "ADMIT", "REJECT" -> own.role in setOf("HOST", "COHOST") && selected?.role == "MEMBER" && selected.admission == "WAITING"
            else -> false
        }
        // Mutations apply only to ACTIVE or SCHEDULED meetings.
        if (!allowed || current.status !in setOf("ACTIVE", "SCHEDULED")) return
        val token = ++request
        snapshot = snapshot.copy(busy = true)
        val callback = callback<MeetingManagement?>(s, token) { latest ->
            if (latest == null || latest.principalId != s.principalId || latest.meetingId != current.meetingId || latest.revision <= current.revision) {
                snapshot = snapshot.copy(mutationUnconfirmed = true, message = "操作结果未确认，请刷新状态后再操作。")
            } else { snapshot = snapshot.copy(management = latest, message = "会议状态已更新。"); refreshControls(latest.meetingId) }
        }
        try { transport.manage(s, current, action, target, callback) } catch (e: Exception) { callback(null) }
    }

    fun control(action: String, target: String = "") {
        val s = session ?: return
        val active = snapshot.controls ?: return
        val current = snapshot.management ?: return
        // Controls need a verified state and an ACTIVE meeting, whereas manage also allows
        // SCHEDULED.
        if (!live() || snapshot.busy || snapshot.mutationUnconfirmed || !snapshot.controlsVerified ||
            active.principalId != s.principalId || current.status != "ACTIVE") return
        val own = current.members.singleOrNull { it.principalId == s.principalId } ?: return
        val selected = current.members.singleOrNull { it.principalId == target }
        // RAISE_HAND and LOWER_HAND are open to any listed member, whatever their role.
        val allowed = when (action) {
            "MUTE_ALL" -> own.role in setOf("HOST", "COHOST") && target.isEmpty()
            "DENY_MICROPHONE", "ALLOW_MICROPHONE" ->
                own.role in setOf("HOST", "COHOST") && selected?.role == "MEMBER" && selected.admission == "ADMITTED"
            "LOCK", "UNLOCK" -> own.role == "HOST" && target.isEmpty()
            "RAISE_HAND", "LOWER_HAND" -> target.isEmpty()
            else -> false
        }
        if (!allowed) return
        val token = ++request
        snapshot = snapshot.copy(busy = true)
        // Same forward-revision rule as manage, compared against the controls revision.
        val callback = callback<MeetingControls?>(s, token) { latest ->
            if (latest == null || latest.principalId != s.principalId || latest.meetingId != active.meetingId ||
                latest.revision <= active.revision) {
                snapshot = snapshot.copy(mutationUnconfirmed = true, message = "控制结果未确认，请刷新状态后再操作。")
            } else {
                snapshot = snapshot.copy(controls = latest, message = "控制权限已更新；允许发言不会自动开启麦克风。")
                policy(latest)
            }
        }
        try { transport.control(s, active, action, target, callback) } catch (e: Exception) { callback(null) }
    }

    fun admission(id: String, complete: (MeetingAdmission?) -> Unit) {
        val s = session ?: return
        // Uses admissionRequest and admissionBusy, so it can run while a busy request is
        // outstanding; only invalidateAdmission, hide and detach cancel it.
        if (!live() || snapshot.admissionBusy) return
        val ownerGeneration = generation
        val token = ++admissionRequest
        val finished = AtomicBoolean()
        snapshot = snapshot.copy(admission = null, admissionBusy = true)
        val callback: (MeetingAdmission?) -> Unit = { value ->
            if (finished.compareAndSet(false, true)) dispatch {
                if (ownerGeneration == generation && token == admissionRequest && live(s)) {
                    // A reply for another meeting, or with a status outside this set, is stored
                    // and reported as null.
                    val admission = value?.takeIf {
                        it.meetingId == id && it.status in setOf(
                            "ADMITTED", "WAITING", "REJECTED", "NOT_STARTED", "ENDED", "NO_ACCESS"
                        )
                    }
                    snapshot = snapshot.copy(admissionBusy = false, admission = admission)
                    // complete is called only for the current admission request; superseded ones
                    // never call it.
                    complete(admission)
                }
            }
        }
        // A throwing transport reports null through the same callback.
        try { transport.admission(s, id, callback) } catch (e: Exception) { callback(null) }
    }
}
