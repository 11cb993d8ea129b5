/*
 * Holds the contact-list, lookup, invite and single send-attempt state for one authenticated
 * session, as Compose state that the UI reads. Every public method must run on the main thread.
 * Blocking client calls run on one background thread, and their results are posted back to the
 * main thread. Each posted result is dropped if the model has closed or the session has changed,
 * and it is also dropped when its own counter (epoch, displayRequest) or QuerySession identity has
 * moved on. The send attempt in owner outlives suspendAuthenticatedSession, so an unresolved send
 * can be reconciled after the same context attaches again.
 */
package local.meeting.nativecheck

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import java.util.UUID
import java.util.concurrent.Executors
import meeting.contacts.search.LookupResult
import meeting.contacts.search.QueryCandidate
import meeting.contacts.search.QuerySession

internal class ContactsViewModel : ViewModel() {
    /**
     * Worker results are posted through this handler so that all state changes happen on the main
     * thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * A single thread runs worker jobs one at a time, in the order they were submitted. It is a
     * daemon thread, so it does not keep the process alive.
     */
    private val worker = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "local-contacts").apply { isDaemon = true }
    }
    /**
     * Null means no session is attached. Most methods then return without doing anything.
     */
    private var session: LocalRequestSession? = null
    /**
     * The one send attempt. While it is non-null, editing, lookup and new sends are blocked until
     * resetTerminal clears it, which needs the attempt to be SENT or DENIED and not in flight.
     */
    private var owner: Owner? = null
    /**
     * clearLookup replaces this object. Lookup callbacks compare it by identity, so results for an
     * older session are dropped.
     */
    private var query = QuerySession()
    /**
     * load, attachAuthenticated and suspendAuthenticatedSession bump this counter. Pending page
     * loads and send-view updates compare their captured token against it.
     */
    private var epoch = 0L

    var displayAccounts by mutableStateOf<Map<String, String>>(emptyMap())
        private set
    var snapshot by mutableStateOf(ContactsSnapshot())
        private set

    var visible by mutableStateOf(false)
        private set

    /**
     * Set once by close. After that, every method returns early and posted results are ignored.
     */
    private var closed = false
    /**
     * Bumped by each resolve call and by attach and suspend, so only the latest resolve can write
     * displayAccounts.
     */
    private var displayRequest = 0L

    /** 分批解析展示账号，并补入本人符合 6 位格式的登录账号。 */
    fun resolveDisplayAccounts(ids: List<String>, meetingId: String = "") {
        onMain()
        val authenticated = session ?: return
        val request = ++displayRequest
        // The own principal id is always resolved: it comes first, so the cap of 128, which
        // applies after duplicates are removed, never cuts it. For example, 130 distinct ids
        // become 128 ids in 6 batches: 5 of 24 and 1 of 8.
        val requested = (listOf(authenticated.principalId) + ids)
            .distinct()
            .take(128)
        // A batch that returns null is skipped. When two batches return the same key, the later
        // batch wins the merge.
        worker.execute {
            // 每批 24 个标识分别请求，再合并结果。
            val accounts = requested
                .chunked(24)
                .mapNotNull { page -> DisplayAccountsClient(authenticated).load(page, meetingId) }
                .fold(emptyMap<String, String>()) { merged, page -> merged + page }
            main.post {
                // Drops the result if a newer resolve started, the session changed, or the model
                // closed.
                if (closed || session !== authenticated || request != displayRequest) return@post
                // The login account is added last, so it overrides any resolved value for
                // principalId. For example, "123456" is kept but "12345" is ignored.
                displayAccounts = accounts + listOfNotNull(
                    authenticated.loginAccount
                        ?.takeIf { account -> account.matches(Regex("[0-9]{6}")) }
                        ?.let { account -> authenticated.principalId to account },
                )
            }
        }
    }

    var inviteAccountStatus by mutableStateOf("")
        private set

    fun inviteAccount(number: String, send: (String) -> Unit) {
        onMain()
        val authenticated = session ?: return
        // The status text doubles as an in-progress flag, so repeated calls during a search are
        // ignored. Input that is not exactly 6 digits is ignored too.
        if (!number.matches(Regex("[0-9]{6}")) || inviteAccountStatus == "正在查找账号…") return
        inviteAccountStatus = "正在查找账号…"
        worker.execute {
            val contact = (LocalContactsClient(authenticated).lookup(number) as? ContactLookupResult.Found)
                ?.contact
            main.post {
                if (closed || session !== authenticated) return@post
                // Only an ACCEPTED contact qualifies. On success its account is cached in
                // displayAccounts before send gets the targetId.
                if (contact == null || contact.relationship != "ACCEPTED") {
                    inviteAccountStatus = "未找到已添加的联系人，请核对 6 位账号并先添加好友。"
                    return@post
                }
                displayAccounts = displayAccounts + (contact.targetId to contact.account)
                inviteAccountStatus = ""
                send(contact.targetId)
            }
        }
    }

    /**
     * Closing the old QuerySession and replacing it makes any pending lookup fail the identity
     * check in lookupAccount.
     */
    private fun clearLookup() {
        query.close()
        query = QuerySession()
        snapshot = snapshot.copy(querySnapshot = query.snapshot(), lookupResult = null)
    }

    fun editLookup(raw: String) {
        onMain()
        // Input over 128 UTF-8 bytes is refused. For example, 43 three-byte characters make 129
        // bytes and are rejected.
        if (closed || session == null || owner != null || raw.toByteArray(Charsets.UTF_8).size > 128) return
        // The old lookupResult is cleared so a candidate found for earlier text can't be sent for
        // the new text.
        if (query.edit(raw)) {
            snapshot = snapshot.copy(querySnapshot = query.snapshot(), lookupResult = null)
        }
    }

    fun lookupAccount() {
        onMain()
        val authenticated = session ?: return
        if (closed || owner != null || !snapshot.adding) return
        val currentQuery = query
        val attempt = currentQuery.query()
        // A null attempt means the query session did not start a lookup. Its snapshot is still
        // copied so the UI shows the query session's current state.
        if (attempt == null) {
            snapshot = snapshot.copy(querySnapshot = currentQuery.snapshot())
            return
        }
        snapshot = snapshot.copy(
            querySnapshot = currentQuery.snapshot(),
            lookupResult = null,
        )
        worker.execute {
            // Any exception becomes Unavailable, which ends up in failed().
            val result = try {
                LocalContactsClient(authenticated).lookup(attempt.input)
            } catch (e: Exception) {
                ContactLookupResult.Unavailable
            }
            main.post {
                if (closed || query !== currentQuery || session !== authenticated) return@post
                val completed = when (result) {
                    is ContactLookupResult.Found -> currentQuery.completed(
                        attempt,
                        LookupResult.Found(
                            QueryCandidate(
                                result.contact.targetId,
                                result.contact.canRequest,
                            ),
                        ),
                    )
                    // Any other result, such as Unavailable, is reported to the query session as a
                    // failure.
                    ContactLookupResult.NotFound ->
                        currentQuery.completed(attempt, LookupResult.NotFound)
                    else -> currentQuery.failed(attempt)
                }
                // If the query session rejects the completion, the snapshot stays as it was.
                if (!completed) return@post
                snapshot = snapshot.copy(
                    querySnapshot = currentQuery.snapshot(),
                    lookupResult = (result as? ContactLookupResult.Found)?.contact,
                )
            }
        }
    }

    fun sendLookup() {
        onMain()
        val selection = query.selection() ?: return
        val candidate = snapshot.lookupResult ?: return
        // The cached candidate must match the still-current selection and allow a request. The
        // target then becomes the recipient, and send() applies its own adding-mode and format
        // checks.
        if (
            closed ||
            session == null ||
            owner != null ||
            !query.isCurrentSelection(selection) ||
            candidate.targetId != selection.targetId ||
            !candidate.canRequest
        ) return
        snapshot = snapshot.copy(recipient = selection.targetId)
        send()
    }

    /**
     * Attaching is allowed when there is no attempt, when the attempt is resolved, or when the new
     * login shares the attempt's context. An unresolved attempt therefore pins the model to its
     * context.
     */
    fun canAttach(login: LocalRequestSession): Boolean {
        onMain()
        val context = LocalContactsClient(login)
        return !closed && context.isUsable() && owner.let { existing ->
            existing == null || !existing.unresolved || existing.context.sameContext(context)
        }
    }

    fun attachAuthenticated(login: LocalRequestSession) {
        onMain()
        check(canAttach(login))
        val context = LocalContactsClient(login)
        // A resolved attempt from a different context is dropped. canAttach has already ruled out
        // an unresolved one.
        if (owner?.context?.sameContext(context) == false) owner = null
        clearLookup()
        session = login
        // Bumping both counters discards loads and resolves started under the previous session.
        epoch += 1L
        displayRequest += 1L
        displayAccounts = emptyMap()
        inviteAccountStatus = ""
        snapshot = ContactsSnapshot(
            principalId = login.principalId,
            attempt = owner?.view(),
            loginAccount = login.loginAccount,
        )
        // The list is shown and loaded automatically only when an unresolved attempt survived.
        visible = owner?.unresolved == true
        if (visible) reload()
    }

    fun showContacts() {
        onMain()
        if (closed || session == null) return
        visible = true
        reload()
    }

    fun selectPeer(id: String, select: (String) -> Unit) {
        onMain()
        // Only ids on the currently loaded page can be selected.
        if (closed || session == null || !visible || snapshot.phase != ContactsPhase.READY) return
        if (id in snapshot.contactIds) select(id)
    }

    fun back() {
        onMain()
        clearLookup()
        // The first call leaves adding mode, and a second call hides the list.
        if (snapshot.adding) {
            snapshot = snapshot.copy(adding = false)
        } else {
            visible = false
        }
    }

    fun returnToRequests() {
        onMain()
        clearLookup()
        snapshot = snapshot.copy(adding = false)
        visible = false
    }

    fun beginAdd() {
        onMain()
        if (session == null || owner != null) return
        snapshot = snapshot.copy(adding = true, recipientInvalid = false)
    }

    fun editRecipient(value: String) {
        onMain()
        if (session == null || owner != null) return
        // Keeping 129 characters lets send's 1–128 pattern reject overlong input instead of
        // cutting it silently.
        snapshot = snapshot.copy(recipient = value.take(129), recipientInvalid = false)
    }

    fun resetTerminal() {
        onMain()
        // This returns when there is no attempt, when the attempt is still unresolved, or when it
        // is in flight. Only a settled SENT or DENIED attempt is cleared.
        if (session == null || owner?.unresolved != false || owner?.inFlight == true) return
        owner = null
        clearLookup()
        snapshot = snapshot.copy(
            adding = true,
            recipient = "",
            recipientInvalid = false,
            attempt = null,
        )
    }

    fun send() {
        onMain()
        val authenticated = session ?: return
        if (closed || owner != null || !snapshot.adding) return
        val value = snapshot.recipient
        if (!value.matches(Regex("[A-Za-z0-9_-]{1,128}"))) {
            snapshot = snapshot.copy(recipientInvalid = true)
            return
        }
        val context = LocalContactsClient(authenticated)
        // A fresh UUID names this attempt. Later receipt queries reuse the same recipient and
        // operation id.
        val attempt = Owner(context, value, UUID.randomUUID().toString())
        owner = attempt
        snapshot = snapshot.copy(recipientInvalid = false, attempt = attempt.view())
        execute(attempt, authenticated, queryOnly = false)
    }

    fun reconcile() {
        onMain()
        val authenticated = session ?: return
        val attempt = owner ?: return
        // Reconciling needs an unresolved attempt that is idle and belongs to the current
        // session's context.
        if (closed || !attempt.unresolved || attempt.inFlight || !attempt.context.sameContext(LocalContactsClient(authenticated))) return
        attempt.inFlight = true
        snapshot = snapshot.copy(attempt = attempt.view())
        execute(attempt, authenticated, queryOnly = true)
    }

    private fun execute(attempt: Owner, authenticated: LocalRequestSession, queryOnly: Boolean) {
        val token = epoch
        worker.execute {
            val result = try {
                val context = LocalContactsClient(authenticated)
                if (queryOnly) {
                    context.receipt(attempt.recipient, attempt.operation)
                } else {
                    context.send(attempt.recipient, attempt.operation)
                }
            } catch (e: Exception) {
                ContactSendResult.Unavailable
            }
            main.post {
                // The result is applied whenever the same attempt is still owned, even if the
                // session changed meanwhile.
                if (closed || owner !== attempt) return@post
                attempt.inFlight = false
                val proof = (result as? ContactSendResult.Proof)?.proof
                // The proof must echo this sender, recipient and operation. Anything else gives
                // UNKNOWN, which keeps the attempt unresolved so reconcile can query again.
                attempt.phase = when {
                    proof != null &&
                        proof.senderId == attempt.context.principalId &&
                        proof.recipientId == attempt.recipient &&
                        proof.operationId == attempt.operation -> when (proof.outcome) {
                        ContactSendOutcome.SENT -> ContactAttemptPhase.SENT
                        ContactSendOutcome.DENIED -> ContactAttemptPhase.DENIED
                        else -> ContactAttemptPhase.UNKNOWN
                    }
                    else -> ContactAttemptPhase.UNKNOWN
                }
                // If a load bumped epoch or the session changed, the view is still refreshed, but
                // only when the current session shares the attempt's context.
                if (token == epoch && session === authenticated) {
                    snapshot = snapshot.copy(attempt = attempt.view())
                } else if (session?.let { attempt.context.sameContext(LocalContactsClient(it)) } == true) {
                    snapshot = snapshot.copy(attempt = attempt.view())
                }
            }
        }
    }

    fun reload() {
        onMain()
        // A reload is skipped while a page is already loading.
        if (!closed && session != null && snapshot.phase != ContactsPhase.LOADING) load(null)
    }

    fun nextPage() {
        onMain()
        if (closed || snapshot.phase != ContactsPhase.READY) return
        snapshot.nextCursor?.let { load(it) }
    }

    private fun load(after: String?) {
        val authenticated = session ?: return
        // A new token makes any earlier load's result stale. It also sends pending send results to
        // the context comparison branch.
        val token = ++epoch
        snapshot = snapshot.copy(phase = ContactsPhase.LOADING, contactIds = emptyList(), nextCursor = null)
        worker.execute {
            val result = try {
                LocalContactsClient(authenticated).load(after)
            } catch (e: Exception) {
                ContactsResult.Unavailable
            }
            main.post {
                if (closed || token != epoch || session !== authenticated) return@post
                snapshot = when (result) {
                    is ContactsResult.Page -> if (result.page.principalId == authenticated.principalId) {
                        snapshot.copy(
                            phase = ContactsPhase.READY,
                            contactIds = result.page.contactIds.toList(),
                            nextCursor = result.page.nextCursor,
                        )
                    } else {
                        snapshot.copy(phase = ContactsPhase.FAILED, contactIds = emptyList(), nextCursor = null)
                    }
                    else -> snapshot.copy(phase = ContactsPhase.FAILED, contactIds = emptyList(), nextCursor = null)
                }
            }
        }
    }

    /** 撤销认证会话和列表呈现，保留投递记录，并将处理中的记录标为未知。 */
    fun suspendAuthenticatedSession() {
        onMain()
        if (closed) return
        clearLookup()
        epoch += 1
        session = null
        visible = false
        displayRequest += 1
        displayAccounts = emptyMap()
        inviteAccountStatus = ""
        // An attempt still marked PROCESSING becomes UNKNOWN, so it stays unresolved and can be
        // reconciled later.
        owner?.takeIf { it.phase == ContactAttemptPhase.PROCESSING }?.let { it.phase = ContactAttemptPhase.UNKNOWN }
        snapshot = ContactsSnapshot()
    }

    fun close() {
        onMain()
        if (closed) return
        // Suspension runs before closed is set, because suspendAuthenticatedSession returns early
        // once closed is true.
        suspendAuthenticatedSession()
        closed = true
        worker.shutdown()
    }

    override fun onCleared() {
        close()
    }

    private fun onMain() {
        // Throws IllegalStateException when called off the main thread.
        check(Looper.myLooper() == Looper.getMainLooper())
    }

    /**
     * Holds one send's identity and progress. inFlight starts true because send() starts the
     * request immediately.
     */
    private class Owner(val context: LocalContactsClient, val recipient: String, val operation: String) {
        var phase = ContactAttemptPhase.PROCESSING
        var inFlight = true
        /**
         * An attempt is unresolved while it is PROCESSING or UNKNOWN, and resolved once it is SENT
         * or DENIED.
         */
        val unresolved: Boolean get() = phase == ContactAttemptPhase.PROCESSING || phase == ContactAttemptPhase.UNKNOWN
        fun view() = ContactAttemptSnapshot(
            ownerId = context.principalId,
            recipientId = recipient,
            operationId = operation,
            phase = phase,
            reconciling = inFlight && phase != ContactAttemptPhase.PROCESSING,
        )
    }
}

internal class ContactsViewModelFactory : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Any other class fails with IllegalArgumentException.
        require(modelClass == ContactsViewModel::class.java)
        @Suppress("UNCHECKED_CAST")
        return ContactsViewModel() as T
    }
}
