/*
 * Runs the room's text chat. MeetingTextViewModel joins the meeting's channel, polls it every two
 * seconds and sends messages with a hash of their text; MeetingTextContent renders its state. All
 * fields change on the main thread. Network calls run in order on one worker thread, and each
 * result is posted back to the main thread. Every posted result carries the epoch it started under
 * and is dropped if reset has bumped the epoch since. bindContext must supply the active and
 * lifecycle sources, and attachAuthenticated a usable session, before refreshContext does
 * anything.
 */
package local.meeting.nativecheck

import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import java.util.UUID
import java.util.concurrent.Executors

/** One joined visit of a meeting's text channel, with the limits the server gave it. */
data class MeetingTextVisit(
    val principalId: String,
    val meetingId: String,
    val visitId: String,
    val revision: Long,
    val afterSequence: Long,
    val maxTextBytes: Int,
    val maxBuffer: Int,
)

/**
 * Identifies one send attempt. A receipt asked for with the same operationId and textHash settles
 * whether that attempt went through.
 */
data class MeetingTextOperation(
    val principalId: String,
    val meetingId: String,
    val visitId: String,
    val revision: Long,
    val operationId: String,
    val textHash: String,
)

/** status is SENT, RATE_LIMITED or NOT_SENT. */
data class MeetingTextProof(val status: String, val messageId: String? = null)

data class MeetingTextRecord(val messageId: String, val senderId: String, val text: String)

data class MeetingTextPage(val rows: List<MeetingTextRecord>, val afterSequence: Long, val more: Boolean, val gap: Boolean)

/** The deployment does not change how text works; the factory builds the one model. */
class MeetingTextViewModelFactory(
    private val deployment: MeetingClientDeployment?,
    private val resolution: MeetingDeploymentResolution,
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Any other model class fails here with IllegalArgumentException.
        require(modelClass == MeetingTextViewModel::class.java)
        @Suppress("UNCHECKED_CAST")
        return MeetingTextViewModel() as T
    }
}

/**
 * The room's text chat: joins the meeting's channel while the room is active and in the
 * foreground, polls it for messages of the current participants, and sends with a hash proof.
 */
class MeetingTextViewModel : ViewModel() {
    /**
     * Worker results come back through this handler, so state and Compose values are only written
     * on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * One thread keeps join, read, send and leave calls in the order they were queued. As a daemon
     * thread it does not hold the process open.
     */
    private val worker = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "local-meeting-text").apply { isDaemon = true }
    }
    private var session: LocalRequestSession? = null
    /**
     * Until bindContext runs, refreshContext sees an inactive room and does nothing.
     */
    private var active: () -> Boolean = { false }
    private var lifecycle: () -> MeetingLifecycleState? = { null }
    private var visit: MeetingTextVisit? = null
    private var joining = false
    private var reading = false
    // A read asked for while one is in flight runs once that one is done.
    private var readAgain = false
    /**
     * reset bumps this counter. A pending callback whose captured value differs belongs to an
     * earlier visit or session and is ignored.
     */
    private var epoch = 0L
    /**
     * The last operation and text whose outcome is still open. verify reuses the operation, not
     * the text.
     */
    private var unconfirmed: Pair<MeetingTextOperation, String>? = null
    /**
     * refreshContext re-posts this runnable each time it runs, which makes the poll loop.
     */
    private val poll = Runnable { refreshContext() }

    var messages by mutableStateOf<List<MeetingTextRecord>>(emptyList())
        private set
    var status by mutableStateOf("")
        private set
    var sending by mutableStateOf(false)
        private set
    var joined by mutableStateOf(false)
        private set
    var canVerify by mutableStateOf(false)
        private set

    fun canAttach(login: LocalRequestSession): Boolean = LocalMeetingTextClient(login).isUsable

    fun attachAuthenticated(login: LocalRequestSession) {
        check(canAttach(login))
        // reset bumps the epoch and drops the state of any earlier session before the new login is
        // stored.
        reset()
        session = login
        refreshContext()
    }

    fun suspendAuthenticatedSession() {
        // leave needs the session to send its leave call, so the session is cleared only after it.
        leave()
        session = null
    }

    fun bindContext(active: () -> Boolean, lifecycle: () -> MeetingLifecycleState?) {
        this.active = active
        this.lifecycle = lifecycle
    }

    /** Joins, re-joins on a new lifecycle revision, or reads the next messages of the current visit. */
    fun refreshContext() {
        // Removing the pending poll first keeps at most one poll scheduled. If a check below
        // returns early, polling stops until something calls refreshContext again.
        main.removeCallbacks(poll)
        val login = session ?: return
        val state = lifecycle()
        // Leaving the room, going to the background or leaving the ACTIVE phase drops the visit.
        if (!active() || state == null || state.phase != "ACTIVE") {
            if (visit != null) leave()
            return
        }
        val current = visit
        // A visit is valid for one meeting and one lifecycle revision. If either changes, the old
        // visit is left and a new one is joined.
        if (current == null || current.meetingId != state.meetingId || current.revision != state.revision) {
            if (current != null) leave()
            join(login, state)
        } else {
            read(login, current, state)
        }
        main.postDelayed(poll, POLL_MILLIS)
    }

    /**
     * While a join is in flight, later polls return here. visit stays null until the join answers,
     * so they keep landing here.
     */
    private fun join(login: LocalRequestSession, state: MeetingLifecycleState) {
        if (joining) return
        joining = true
        val started = epoch
        // Each join gets a fresh random visit id.
        val visitId = UUID.randomUUID().toString()
        worker.execute {
            val joinedVisit = LocalMeetingTextClient(login).join(state.meetingId, visitId, state.revision)
            main.post {
                if (started != epoch) return@post
                joining = false
                visit = joinedVisit
                // A failed join leaves visit null, so the next poll tries to join again.
                joined = joinedVisit != null
                status = if (joinedVisit == null) "暂时无法连接会议聊天" else ""
                // A successful join reads at once instead of waiting for the next poll.
                if (joinedVisit != null) read(login, joinedVisit, state)
            }
        }
    }

    private fun read(login: LocalRequestSession, current: MeetingTextVisit, state: MeetingLifecycleState) {
        // A read asked for during another read is not run in parallel. It sets readAgain, and the
        // running read repeats itself when it finishes.
        if (reading) {
            readAgain = true
            return
        }
        reading = true
        readAgain = false
        val started = epoch
        // Only messages from ACTIVE members and from the user are asked for. The server filters by
        // this set.
        val participants = state.members.filter { it.state == "ACTIVE" }.map { it.principalId }.toSet() + login.principalId
        worker.execute {
            val page = LocalMeetingTextClient(login).read(current, current.afterSequence, participants)
            main.post {
                if (started != epoch) return@post
                reading = false
                // Identity comparison matters here. A rejoin or a leave replaces visit, so a page
                // for an older visit is dropped even if its fields are equal.
                if (visit !== current || page == null) return@post
                // Keeps the first copy of each messageId, then only the newest maxBuffer. For
                // example, with a buffer of 3, [a,b,c] plus page [c,d] becomes [a,b,c,d] and then
                // [b,c,d].
                messages = (messages + page.rows).distinctBy { it.messageId }.takeLast(current.maxBuffer)
                // The cursor moves to the page's afterSequence, so the next read asks only for
                // newer messages.
                visit = current.copy(afterSequence = page.afterSequence)
                if (page.gap) status = "部分较早的消息已略过"
                // Reads again with the updated visit while the server reports more rows or a read
                // was asked for meanwhile.
                if (page.more || readAgain) lifecycle()?.let { read(login, visit!!, it) }
            }
        }
    }

    /** Sends one message; an empty or too long text is refused before anything is sent. */
    fun send(text: String): Boolean {
        val login = session ?: return false
        val current = visit ?: return false
        if (sending) return false
        // The byte limit comes from the joined visit. A blank text gets the empty-message status;
        // any other refusal is treated as too long.
        if (!LocalMeetingTextClient.validText(text, current.maxTextBytes)) {
            status = if (text.isBlank()) "请输入消息内容" else "消息过长，请删减后再发送"
            return false
        }
        val operation = MeetingTextOperation(
            login.principalId, current.meetingId, current.visitId, current.revision,
            UUID.randomUUID().toString(), LocalMeetingTextClient.hash(text),
        )
        // If send gives no proof, a receipt for the same operation is tried on the worker before
        // the result is posted.
        submit(login, operation) { client -> client.send(operation, text, current.maxTextBytes) ?: client.receipt(operation) }
        // This is set after submit, which is safe: the result arrives by a main-thread post, so it
        // can only run after send returns.
        unconfirmed = operation to text
        // True means the text was accepted for sending. The caller then clears the draft.
        return true
    }

    /** Asks for the receipt of the last unconfirmed send; it never sends the text again. */
    fun verify() {
        val login = session ?: return
        // Nothing happens once a proof has settled the last send, because unconfirmed is then
        // null.
        val (operation, _) = unconfirmed ?: return
        if (sending) return
        submit(login, operation) { client -> client.receipt(operation) }
    }

    private fun submit(login: LocalRequestSession, operation: MeetingTextOperation, call: (LocalMeetingTextClient) -> MeetingTextProof?) {
        // Sending and canVerify also gate the buttons, so only one send or verify runs at a time.
        sending = true
        canVerify = false
        status = "正在发送…"
        val started = epoch
        worker.execute {
            val proof = call(LocalMeetingTextClient(login))
            main.post {
                if (started != epoch) return@post
                sending = false
                // Only a missing proof leaves the outcome open. Any proof clears unconfirmed,
                // including RATE_LIMITED and NOT_SENT.
                canVerify = proof == null
                if (proof != null) unconfirmed = null
                status = when (proof?.status) {
                    "SENT" -> ""
                    "RATE_LIMITED" -> "发送过于频繁，请稍后再试"
                    "NOT_SENT" -> "消息未发送"
                    else -> "发送结果待核实"
                }
                // A sent message triggers an immediate read, which also restarts the poll timer.
                if (proof?.status == "SENT") refreshContext()
            }
        }
    }

    /** Leaves the channel, best effort, and drops the visit. */
    fun leave() {
        // The session and visit are captured before reset clears visit. The leave call runs on the
        // worker, and its answer is ignored.
        val login = session
        val current = visit
        reset()
        if (login != null && current != null) worker.execute { LocalMeetingTextClient(login).leave(current) }
    }

    private fun reset() {
        main.removeCallbacks(poll)
        // Bumping the epoch makes every join, read or send still in flight drop its result.
        epoch += 1
        visit = null
        joining = false
        reading = false
        readAgain = false
        sending = false
        unconfirmed = null
        canVerify = false
        joined = false
        messages = emptyList()
        status = ""
    }

    override fun onCleared() {
        // leave queues its call before shutdown. ExecutorService.shutdown still runs tasks that
        // are already queued.
        leave()
        worker.shutdown()
    }

    private companion object {
        /**
         * The polling interval, in milliseconds.
         */
        const val POLL_MILLIS = 2_000L
    }
}

/** The room's chat sheet: the messages of this visit, the draft and its send button. */
@Composable
fun MeetingTextContent(text: MeetingTextViewModel, model: MeetingViewModel) {
    var draft by remember { mutableStateOf("") }
    var focused by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (text.messages.isEmpty()) {
            // An empty list reads as "no messages" once joined, and as "connecting" before that.
            Label(if (text.joined) "暂无聊天消息" else "正在连接会议聊天…", Modifier.testTag("meeting_text_empty"), 14, 20, Ui.sub)
        }
        // Each message's test tag carries its position in the list, not its messageId.
        text.messages.forEachIndexed { index, message ->
            Column(
                Modifier.fillMaxWidth().background(Ui.surface, RoundedCornerShape(10.dp)).padding(10.dp)
                    .testTag("meeting_text_message_$index"),
            ) {
                Label(accountLabel(message.senderId), size = 12, lineHeight = 16, color = Ui.sub)
                Label(message.text, size = 15, lineHeight = 22)
            }
        }
        if (text.status.isNotEmpty()) Label(text.status, Modifier.testTag("meeting_text_status"), 13, 18, Ui.red)
        // Shown only while a send's outcome is open. It asks for a receipt and never resends the
        // text.
        if (text.canVerify) UiButton("核实发送结果", "meeting_text_verify", !text.sending, secondary = true) { text.verify() }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            BasicTextField(
                draft,
                { draft = it },
                Modifier.weight(1f).testTag("meeting_text_input").onFocusChanged { focused = it.isFocused }
                    .nativeFieldSurface(focused, text.joined).padding(12.dp),
                enabled = text.joined && model.snapshot.phase == MeetingPhase.ROOM,
                textStyle = TextStyle(fontSize = 15.sp, color = Ui.ink),
            )
            UiButton("发送", "meeting_text_send", text.joined && !text.sending, modifier = Modifier.width(88.dp), minHeight = 44) {
                // A refused text stays in the field so it can be edited.
                if (text.send(draft)) draft = ""
            }
        }
    }
}
