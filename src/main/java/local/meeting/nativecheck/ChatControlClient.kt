/*
 * Obtains and holds short-lived chat control authority from a local session server, and checks
 * each response strictly before using it. attach() first runs an optional keepalive and then
 * requests session authority, which sets the owner state. After that, ticket() requests provider
 * login material, pair() requests authority for one peer, and refresh() renews both. Every request
 * passes through request(), which brackets the exchange with closed, binding and cookie checks and
 * times it on a monotonic clock. authority() validates the fields and moves a server-clock anchor
 * forward. When attach, ticket or refresh fails, close() runs permanently, revoking the selected
 * pair and discarding every issued ticket.
 */
package local.meeting.nativecheck

/**
 * monotonicNow must return milliseconds, and bindingCurrent is re-checked around every request and
 * ownership test; with enabled left false, attach() always returns false.
 */
internal class ChatControlClient(
    private val session: LocalRequestSession,
    private val enabled: Boolean = false,
    private val monotonicNow: () -> Long = { System.nanoTime() / 1_000_000L },
    private val bindingCurrent: () -> Boolean = { true },
    private val renewable: Boolean = false,
) {
    // Guards anchorMono, anchorServer, lastMono and clockFault; mono() and serverNow() both take
    // it, which works because JVM monitors are reentrant.
    private val clockLock = Any()
    // anchorServer is the server time that matched monotonic time anchorMono; 0 means no anchor
    // has been set yet.
    private var anchorMono = 0L
    private var anchorServer = 0L
    private var lastMono: Long? = null
    private var clockFault = false
    // Only close() sets this, and nothing resets it.
    @Volatile private var closed = false
    // Null until attach succeeds; expires is the authority expiry on the server clock, which is
    // separate from the owner's session expiry.
    @Volatile private var state: State? = null
    @Volatile private var selectedPair: ChatControlPair? = null
    // Cleared at the start of attach, ticket and refresh; it keeps the first classified reason,
    // because the catch blocks only fill it when it is null.
    @Volatile var failure: ChatControlFailure? = null
        private set

    private val tickets = mutableListOf<ChatControlTicket>()
    private val ticketLock = Any()

    // Once the monotonic source goes backwards the clock stays faulted.
    private fun mono(): Long = synchronized(clockLock) {
        val value = monotonicNow()
        val last = lastMono
        if (clockFault || (last != null && value < last)) {
            clockFault = true
            error("Clock fault")
        }
        lastMono = value
        value
    }

    // Projects the anchor forward by monotonic time, for example anchorServer 1_000_000,
    // anchorMono 500 and mono 700 give 1_000_200. With no anchor, a clock fault or an overflow it
    // returns Long.MAX_VALUE, so every "serverNow() < expiry" test comes out false.
    fun serverNow(): Long = try {
        synchronized(clockLock) {
            val value = mono()
            if (anchorServer == 0L) Long.MAX_VALUE else Math.addExact(anchorServer, value - anchorMono)
        }
    } catch (_: Exception) { Long.MAX_VALUE }

    // Leaves state in place and only hides it: the owner is null while closed, unbound, without a
    // cookie or past the authority expiry.
    fun owner(): ChatControlOwner? = state?.takeIf {
        !closed && bindingCurrent() && session.hasLiveCookie && serverNow() < it.expires
    }?.owner

    // Compares every field except sessionExpiresAtMillis by copying b's expiry into a.
    private fun sameOwner(a: ChatControlOwner, b: ChatControlOwner) =
        a.copy(sessionExpiresAtMillis = b.sessionExpiresAtMillis) == b

    // elapsed is the round trip in milliseconds, and end is the monotonic time at which the
    // response was accepted.
    private data class Observed(val response: LocalSessionResponse, val elapsed: Long, val end: Long)

    private fun request(path: String, body: String): Observed {
        /**
         * The checks before and after the exchange drop a response that lands after close, a
         * binding change or loss of the cookie.
         */
        check(!closed && bindingCurrent() && session.hasLiveCookie)
        val started = mono()
        val response = checkNotNull(LocalSessionProtocol.exchange(
            session.transport, path, body, session.requestHeaders()))
        check(!closed && bindingCurrent() && session.hasLiveCookie)
        val ended = mono()
        /**
         * Round trips of 4000 ms or more, or negative ones, are rejected, which bounds the error
         * in latestServer.
         */
        check((ended - started) in 0L until 4001L)
        if (response.status != 200) {
            // Failures on pair-authority leave failure untouched, because pair() does not close
            // the client.
            if (path != "/v1/chat/pair-authority") {
                failure = if (response.status == 403 && response.fields == mapOf(
                        "v" to "1", "scope" to "LOCAL_TEST", "outcome" to "DENIED")) {
                    ChatControlFailure.DENIED
                } else if (response.status == 503 && response.fields["outcome"] == "NOT_CONFIGURED") {
                    ChatControlFailure.NOT_CONFIGURED
                } else {
                    ChatControlFailure.UNAVAILABLE
                }
            }
            error("Control unavailable")
        }
        check(response.setCookies.isEmpty() && response.cacheControl == "no-store")
        return Observed(response, ended - started, ended)
    }

    // Checks an authority response of the given kind, moves the server clock forward and returns
    // the owner with a copy of the fields.
    private fun authority(
        observed: Observed,
        kind: String,
        peerId: String? = null,
    ): Pair<ChatControlOwner, Map<String, String>> {
        val fields = observed.response.fields
        // The key set must match exactly, so any extra or missing key is rejected; PAIR responses
        // add four keys.
        check(fields.keys == AUTHORITY_KEYS + (if (kind == "PAIR") PAIR_KEYS else emptySet()) &&
            fields["v"] == "1" && fields["scope"] == "CONTROLLED_CHAT_AUTHORITY" &&
            fields["outcome"] == "ALLOWED" && fields["mode"] == "CHAT_CONTROL_PLANE" &&
            fields["kind"] == kind && fields["serviceConnection"] == "NOT_CONNECTED" &&
            fields["cloudRetention"] == "NOT_VERIFIED")
        val owner = parseOwner(fields)
        check(owner.principalId == session.principalId)
        val current = state?.owner
        // Identity must not change between calls, and the session expiry may only stay the same or
        // grow.
        check(current == null || (sameOwner(current, owner) &&
            owner.sessionExpiresAtMillis >= current.sessionExpiresAtMillis))
        val server = number(fields["serverNowMillis"])
        val expires = number(fields["expiresAtMillis"])
        // The server read its clock at some point during the round trip, so server + elapsed is
        // the latest it can be. For example, server 10_000 with elapsed 300 gives 10_300, so
        // expires must exceed 10_300 and be at most 20_000.
        val latestServer = Math.addExact(server, observed.elapsed)
        check(expires > latestServer && expires - server in 1L until 10001L &&
            expires <= owner.sessionExpiresAtMillis)
        if (kind == "PAIR") {
            // The peer must be well formed, must not be the owner, and must have a chat user id
            // other than the owner's; pairToken is 64 lowercase hex characters.
            check(fields["peerId"] == peerId && id.matches(peerId ?: "") && peerId != owner.principalId &&
                validVersion(fields["peerAuthVersion"]) && chatId.matches(fields["peerChatUserId"] ?: "") &&
                fields["peerChatUserId"] != owner.selfChatUserId &&
                Regex("[0-9a-f]{64}").matches(fields["pairToken"] ?: ""))
        }
        // The server clock anchor never moves backwards.
        synchronized(clockLock) {
            // Projects the old anchor to the end of this request; taking the larger of it and
            // latestServer keeps server time from going backwards.
            val prior = if (anchorServer == 0L) 0L else Math.addExact(anchorServer, observed.end - anchorMono)
            anchorServer = maxOf(prior, latestServer)
            anchorMono = observed.end
        }
        // Checked after moving the anchor, since the new anchor may already be past the expiry.
        check(serverNow() < expires)
        // Stores the owner with a possibly longer session expiry but keeps the existing authority
        // expiry; on the first attach state is still null, so nothing is stored here.
        state?.let { state = State(owner, it.expires) }
        return owner to fields.toMap()
    }

    fun attach(): Boolean {
        if (!enabled || closed) return false
        if (state != null) {
            // An attached client whose owner has lapsed closes itself here.
            owner() ?: close()
            return owner() != null
        }
        failure = null
        return try {
            renewSession()
            val (owner, fields) = authority(request(
                "/v1/chat/authority", ""), "SESSION")
            // Rechecked because authority() does its work after request() has already returned.
            check(!closed && bindingCurrent() && session.hasLiveCookie)
            state = State(owner, number(fields["expiresAtMillis"]))
            true
        } catch (_: Exception) {
            failure = failure ?: ChatControlFailure.UNAVAILABLE
            close()
            false
        }
    }

    fun ticket(): ChatControlTicket? {
        val expected = owner() ?: return null
        failure = null
        return try {
            val observed = request(
                "/v1/chat/login-ticket", "")
            val fields = observed.response.fields
            // The owner is read again after the exchange, so a ticket is refused if ownership
            // lapsed or changed meanwhile.
            val immediate = owner()
            check(immediate != null && sameOwner(immediate, expected) &&
                fields.keys == TICKET_KEYS &&
                fields["v"] == "1" && fields["scope"] == "CONTROLLED_CHAT_LOGIN" &&
                fields["outcome"] == "ALLOWED" && fields["mode"] == "CHAT_LOGIN_PREPARATION" &&
                fields["serviceConnection"] == "NOT_CONNECTED" &&
                fields["cloudRetention"] == "NOT_VERIFIED" &&
                fields["principalId"] == expected.principalId &&
                fields["authVersion"] == expected.authVersion &&
                fields["sessionNonce"] == expected.sessionNonce &&
                number(fields["sessionExpiresAtMillis"]) >= expected.sessionExpiresAtMillis &&
                number(fields["sdkAppId"]) == expected.sdkAppId.toLong() &&
                fields["chatUserId"] == expected.selfChatUserId)
            check(Regex("[A-Za-z0-9*_-]{16,2048}").matches(fields["userSig"] ?: ""))
            // The ticket's owner carries the session expiry from this response, which may be later
            // than the expected one.
            val actual = expected.copy(
                sessionExpiresAtMillis = number(fields["sessionExpiresAtMillis"]))
            val issued = number(fields["issuedAtMillis"])
            val expires = number(fields["expiresAtMillis"])
            val currentServer = serverNow()
            // Issue and expiry must be whole seconds, the lifetime 1 to 60000 ms, the current
            // server time inside [issued, expires), and the expiry no later than the session's.
            check(issued % 1000L == 0L && expires % 1000L == 0L &&
                issued <= currentServer && currentServer < expires &&
                expires - issued in 1L until 60001L &&
                expires <= actual.sessionExpiresAtMillis)
            // Adopts the longer session expiry into state only when it grows.
            state?.takeIf { actual.sessionExpiresAtMillis > it.owner.sessionExpiresAtMillis }
                ?.let { state = State(actual, it.expires) }
            val result = ChatControlTicket(actual, issued, expires, fields["userSig"]!!, {
                val current = owner()
                current != null && sameOwner(current, actual) &&
                    serverNow() < minOf(expires, actual.sessionExpiresAtMillis)
            })
            // close() also takes ticketLock, so either this ticket is listed before close discards
            // the list, or owner() is already null and the check throws.
            synchronized(ticketLock) {
                val stillCurrent = owner()
                check(stillCurrent != null && sameOwner(stillCurrent, actual))
                tickets += result
            }
            result
        } catch (_: Exception) {
            failure = failure ?: ChatControlFailure.UNAVAILABLE
            close()
            null
        }
    }

    fun pair(peerId: String): ChatControlPair? {
        // Rejects malformed peer ids and the owner's own id without closing the client.
        if (owner() == null || !id.matches(peerId) || peerId == session.principalId) return null
        // The previous pair is revoked before the request, so a failed pair() leaves no pair
        // selected.
        selectedPair?.revoke()
        selectedPair = null
        return try {
            val (_, fields) = authority(request(
                "/v1/chat/pair-authority",
                LocalSessionProtocol.form(mapOf("peerId" to peerId))),
                "PAIR", peerId)
            check(owner() != null)
            // The pair stays current only while an owner exists and its own authority expiry has
            // not passed.
            ChatControlPair(fields) {
                owner() != null && serverNow() < number(fields["expiresAtMillis"])
            }.also { selectedPair = it }
        } catch (_: Exception) { null }
    }

    fun currentPair(): ChatControlPair? = selectedPair?.takeIf { it.isCurrent() }

    fun refresh(): Boolean {
        // refresh() on a lapsed owner closes the client and returns false.
        owner() ?: return false.also { close() }
        failure = null
        return try {
            renewSession()
            val (_, sessionFields) = authority(request("/v1/chat/authority", ""), "SESSION")
            val current = owner() ?: error("Expired owner")
            // The refreshed owner takes the new authority expiry from the session response.
            state = State(current, number(sessionFields["expiresAtMillis"]))
            val pair = selectedPair
            if (pair != null) {
                try {
                    val (_, fields) = authority(request(
                        "/v1/chat/pair-authority",
                        LocalSessionProtocol.form(mapOf("peerId" to pair.mapping.getValue("peerId")))),
                        "PAIR", pair.mapping.getValue("peerId"))
                    // A changed pairToken or a pair revoked meanwhile ends the pair; an error
                    // renewing the pair does not fail the refresh.
                    if (pair.mapping["pairToken"] != fields["pairToken"] ||
                        !pair.renew(fields) { owner() != null && serverNow() < number(fields["expiresAtMillis"]) }) {
                        pair.revoke()
                        selectedPair = null
                    }
                } catch (_: Exception) {
                    pair.revoke()
                    selectedPair = null
                }
            }
            owner() != null
        } catch (_: Exception) {
            failure = failure ?: ChatControlFailure.UNAVAILABLE
            close()
            false
        }
    }

    private fun renewSession() {
        // Runs only when renewable; the keepalive body must equal these three fields exactly, and
        // a non-200 response records a failure through request().
        if (renewable && request(
                "/v1/local-session/keepalive", "").response.fields != mapOf(
                "v" to "1", "scope" to "LOCAL_TEST", "outcome" to "SESSION_CURRENT")) {
            error("Check failed.")
        }
    }

    fun close() {
        // Set first so that owner(), and with it every ticket and pair callback, reports false at
        // once.
        closed = true
        selectedPair?.revoke()
        selectedPair = null
        synchronized(ticketLock) { tickets.forEach { it.discard() }; tickets.clear() }
    }

    private data class State(val owner: ChatControlOwner, val expires: Long)

    companion object {
        private val id = Regex("[A-Za-z0-9_-]{1,128}")
        private val chatId = Regex("[A-Za-z0-9_-]{1,32}")
        private val AUTHORITY_KEYS = setOf("v", "scope", "outcome", "mode", "kind", "principalId",
            "authVersion", "sessionNonce", "sessionExpiresAtMillis", "sdkAppId", "selfChatUserId",
            "consoleSite", "dataCenter", "serverNowMillis", "expiresAtMillis", "serviceConnection",
            "cloudRetention")
        private val PAIR_KEYS = setOf("peerId", "peerAuthVersion", "peerChatUserId", "pairToken")
        private val TICKET_KEYS = setOf("v", "scope", "outcome", "mode", "principalId", "sdkAppId",
            "chatUserId", "issuedAtMillis", "expiresAtMillis", "serviceConnection",
            "cloudRetention", "userSig", "authVersion", "sessionNonce", "sessionExpiresAtMillis")
        /**
         * From 1 to 10 digits with no leading zero, up to Int.MAX_VALUE, so "2147483648" is
         * rejected.
         */
        private fun validVersion(value: String?) = Regex("[1-9][0-9]{0,9}").matches(value ?: "") &&
            (value?.toLongOrNull() ?: Long.MAX_VALUE) <= Int.MAX_VALUE
        // Positive integers no larger than the biggest integer a double holds exactly.
        private fun number(value: String?): Long {
            // Null, "0" and leading zeros are rejected; 16-digit values above the limit fail the
            // second check.
            check(Regex("[1-9][0-9]{0,15}").matches(value ?: ""))
            return checkNotNull(value?.toLongOrNull()).also { check(it <= 9_007_199_254_740_991L) }
        }
        private fun parseOwner(fields: Map<String, String>): ChatControlOwner {
            // consoleSite must be exactly CN or INTERNATIONAL, and the ids must match the id and
            // chatId patterns.
            check(id.matches(fields["principalId"] ?: "") && id.matches(fields["sessionNonce"] ?: "") &&
                validVersion(fields["authVersion"]) && chatId.matches(fields["selfChatUserId"] ?: "") &&
                fields["consoleSite"] in setOf("CN", "INTERNATIONAL"))
            return ChatControlOwner(
                fields.getValue("principalId"),
                fields.getValue("authVersion"),
                fields.getValue("sessionNonce"),
                number(fields["sessionExpiresAtMillis"]),
                number(fields["sdkAppId"]).also { check(it <= Int.MAX_VALUE) }.toInt(),
                fields.getValue("selfChatUserId"),
                fields.getValue("consoleSite"),
                fields["dataCenter"]!!.also {
                    check(LocalSessionProtocol.wellFormed(it) && it.isNotBlank() &&
                        it != "UNCONFIRMED" && it.length <= 128 && it.none { c -> c < ' ' || c == '\u007f' })
                },
            )
        }
    }
}

/** Who the chat control plane granted authority to; every field but the session expiry stays fixed. */
internal data class ChatControlOwner(
    val principalId: String,
    val authVersion: String,
    val sessionNonce: String,
    val sessionExpiresAtMillis: Long,
    val sdkAppId: Int,
    val selfChatUserId: String,
    val consoleSite: String,
    val dataCenter: String,
)

/**
 * DENIED comes from an exact 403 body, NOT_CONFIGURED from a 503 with that outcome, and
 * UNAVAILABLE from every other error.
 */
internal enum class ChatControlFailure { DENIED, NOT_CONFIGURED, UNAVAILABLE }

/** Provider login material for [owner]; usable while isCurrent() holds and until discarded. */
internal class ChatControlTicket(
    val owner: ChatControlOwner,
    val issuedAtMillis: Long,
    val expiresAtMillis: Long,
    userSig: String,
    private val current: () -> Boolean,
) {
    /**
     * Set to null by discard(), and the ticket never becomes current again after that.
     */
    @Volatile private var sig: String? = userSig

    /** Null once discarded or no longer current. */
    val userSig: String? get() = sig?.takeIf { isCurrent() }

    /**
     * Needs both an undiscarded signature and the owner check from the client.
     */
    fun isCurrent(): Boolean = sig != null && current()

    fun discard() {
        sig = null
    }
}

/** The authority to chat with one peer (peerId, peerChatUserId, pairToken, ...); ends when revoked. */
internal class ChatControlPair(
    mapping: Map<String, String>,
    current: () -> Boolean,
) {
    /**
     * Null means revoked.
     */
    @Volatile private var current: (() -> Boolean)? = current
    @Volatile var mapping: Map<String, String> = mapping
        private set

    fun isCurrent(): Boolean = current?.invoke() == true

    /** Takes the renewed authority; false once revoked. */
    @Synchronized
    fun renew(fields: Map<String, String>, current: () -> Boolean): Boolean {
        // Refused after revoke, so a revoked pair cannot come back to life through a later
        // refresh.
        if (this.current == null) return false
        mapping = fields
        this.current = current
        return true
    }

    @Synchronized
    fun revoke() {
        current = null
    }
}
