// Stand-in for the meeting server's private-message endpoints (local-mode one-to-one chat):
// send tickets (prepare), idempotent send operations answered again by receipt, and message pages,
// all kept in this process. Only accepted contacts (the seed's pairs) may chat; every message and
// ticket lives seven days.
package local.meeting.stubserver

import java.security.MessageDigest
import java.util.Collections
import java.util.UUID
import java.util.WeakHashMap

/** A ticket issued by prepare; its operationId is also the marker of provider messages. */
data class StubChatTicket(
    val principalId: String,
    val peerId: String,
    val operationId: String,
    val textHash: String,
    val sentAtMs: Long,
    val expiresAtMs: Long,
)

class StubChatMessage(
    val messageId: String,
    val sequence: Long,
    val senderId: String,
    val text: String,
    val sentAtMs: Long,
    val expiresAtMs: Long,
)

private class StubChatOperation(val ticket: StubChatTicket) {
    /** Null while nothing decided; then SENT (with its message) or NOT_SENT, never changed again. */
    var outcome: String? = null
    var message: StubChatMessage? = null
}

private class StubChatState {
    var lastNow = 0L
    val operations = HashMap<String, StubChatOperation>()
    /** Messages per unordered pair, ascending by sequence. */
    val messages = HashMap<String, MutableList<StubChatMessage>>()
    val sequences = HashMap<String, Long>()
}

private const val LIFETIME_MS = 604_800_000L
private const val REPLY_CEILING = 4096
private val chatStates = Collections.synchronizedMap(WeakHashMap<StubServer, StubChatState>())
private val chatIdPattern = Regex("[A-Za-z0-9_-]{1,128}")

private val StubServer.chat: StubChatState get() = synchronized(chatStates) { chatStates.getOrPut(this) { StubChatState() } }

/** The chat clock in ms: wall time that never goes back. */
fun StubServer.chatNow(): Long = synchronized(lock) {
    val state = chat
    maxOf(state.lastNow, System.currentTimeMillis()).also { state.lastNow = it }
}

/** The ticket that prepare issued under [operationId], if any. */
fun StubServer.preparedChatTicket(operationId: String): StubChatTicket? = synchronized(lock) { chat.operations[operationId]?.ticket }

/** The stored, unexpired messages between two principals, ascending by sequence. */
fun StubServer.privateMessages(a: String, b: String): List<StubChatMessage> = synchronized(lock) {
    chat.messages[pairKey(a, b)].orEmpty().filter { it.expiresAtMs > chatNow() }
}

private fun pairKey(a: String, b: String) = if (a < b) "$a\n$b" else "$b\n$a"

private fun sha256(text: String) = MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
    .joinToString("") { "%02x".format(it.toInt() and 255) }

private val denied get() = reply(403, "outcome" to "DENIED")

fun StubServer.installPrivateChat() {
    /** The caller and the peer, when the caller is signed in and the peer is one of its contacts. */
    fun pair(request: StubRequest, peer: String?): Pair<String, String>? {
        val principal = request.principalId ?: return null
        if (peer == null || !chatIdPattern.matches(peer) || peer == principal) return null
        return if (contacts[principal].orEmpty().contains(peer)) principal to peer else null
    }

    fun purge(state: StubChatState, now: Long) = state.messages.values.forEach { list -> list.removeAll { it.expiresAtMs <= now } }

    route("GET", "/v1/private-messages/prepare") { request ->
        val (principal, peer) = pair(request, request.q("peerId")) ?: return@route denied
        val hash = request.q("textHash")
        if (hash == null || !hash.matches(Regex("[0-9a-f]{64}"))) return@route reply(400, "outcome" to "INVALID")
        val now = chatNow()
        val ticket = StubChatTicket(principal, peer, UUID.randomUUID().toString(), hash, now, now + LIFETIME_MS)
        synchronized(lock) { chat.operations[ticket.operationId] = StubChatOperation(ticket) }
        ok(
            "outcome" to "CHAT_READY", "principalId" to principal, "peerId" to peer,
            "operationId" to ticket.operationId, "textHash" to hash, "sentAtMs" to ticket.sentAtMs,
            "expiresAtMs" to ticket.expiresAtMs, "serverTimeMs" to now,
        )
    }

    /** A send (text given) or a receipt (text null) of one operation; the first decision holds. */
    fun operation(request: StubRequest, peerId: String?, text: String?, textHash: String?): StubResponse {
        val principal = request.principalId ?: return denied
        val operationId = request.path.removePrefix("/v1/private-messages/operations/")
        val now = chatNow()
        synchronized(lock) {
            val state = chat
            val op = state.operations[operationId]
            if (op == null || op.ticket.principalId != principal || op.ticket.peerId != peerId) {
                return reply(404, "outcome" to "NOT_FOUND")
            }
            val ticket = op.ticket
            val hash = text?.let(::sha256) ?: textHash
            if (hash != ticket.textHash) return reply(400, "outcome" to "INVALID")
            if (op.outcome == null && now < ticket.expiresAtMs) {
                if (text == null) {
                    // A receipt for an operation never posted settles it as not sent, so a late post cannot send it.
                    op.outcome = "NOT_SENT"
                } else {
                    if (pair(request, peerId) == null) return denied
                    val key = pairKey(principal, ticket.peerId)
                    val sequence = (state.sequences[key] ?: 0L) + 1
                    state.sequences[key] = sequence
                    val message = StubChatMessage(
                        UUID.randomUUID().toString(), sequence, principal, text, ticket.sentAtMs, ticket.expiresAtMs,
                    )
                    state.messages.getOrPut(key) { mutableListOf() }.add(message)
                    op.outcome = "SENT"
                    op.message = message
                }
            }
            val outcome = if (now >= ticket.expiresAtMs) "EXPIRED" else op.outcome ?: "NOT_SENT"
            val message = op.message.takeIf { outcome == "SENT" }
            return ok(
                "outcome" to outcome, "principalId" to principal, "peerId" to ticket.peerId,
                "operationId" to operationId, "textHash" to ticket.textHash, "sentAtMs" to ticket.sentAtMs,
                "expiresAtMs" to ticket.expiresAtMs, "serverTimeMs" to now,
                "messageId" to (message?.messageId ?: ""), "sequence" to (message?.sequence?.toString() ?: ""),
            )
        }
    }

    routePrefix("POST", "/v1/private-messages/operations/") { request ->
        val text = request.f("text") ?: return@routePrefix reply(400, "outcome" to "INVALID")
        operation(request, request.f("peerId"), text, null)
    }
    routePrefix("GET", "/v1/private-messages/operations/") { request ->
        operation(request, request.q("peerId"), null, request.q("textHash"))
    }

    route("GET", "/v1/private-messages") { request ->
        val (principal, peer) = pair(request, request.q("peerId")) ?: return@route denied
        val afterText = request.q("after")
        val after = if (afterText == null) 0L else afterText.takeIf { it.matches(Regex("[1-9][0-9]{0,15}")) }?.toLong()
            ?: return@route reply(400, "outcome" to "INVALID")
        val now = chatNow()
        val available = synchronized(lock) {
            val state = chat
            purge(state, now)
            // A message this close to its end is left out, so it cannot expire during the round trip.
            state.messages[pairKey(principal, peer)].orEmpty().filter { it.sequence > after && it.expiresAtMs > now + 5_000 }
        }
        fun page(count: Int): StubResponse {
            val page = available.take(count)
            val fields = mutableListOf<Pair<String, Any?>>(
                "outcome" to "MESSAGE_LIST", "principalId" to principal, "peerId" to peer, "count" to count,
                "nextCursor" to (if (count < available.size && count > 0) page.last().sequence.toString() else ""),
                "serverTimeMs" to now,
            )
            page.forEachIndexed { i, m ->
                fields += listOf(
                    "messageId$i" to m.messageId, "sequence$i" to m.sequence, "senderId$i" to m.senderId,
                    "text$i" to m.text, "sentAtMs$i" to m.sentAtMs, "expiresAtMs$i" to m.expiresAtMs,
                )
            }
            return ok(*fields.toTypedArray())
        }
        // The largest page of at most ten messages whose answer stays within the client's byte ceiling.
        var count = minOf(10, available.size)
        while (count > 0 && encodeForm(page(count).fields).length > REPLY_CEILING) count -= 1
        page(count)
    }
}
