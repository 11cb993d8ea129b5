// Stand-in for the meeting server's chat control plane (the part that would hand out Tencent IM
// login material) and for the signed metadata of provider messages. The IM cloud itself cannot be
// had here: every answer says serviceConnection=NOT_CONNECTED and cloudRetention=NOT_VERIFIED, so
// product chat never connects. Owners, nonces, IM user ids and pair tokens are kept per session in
// this process; userSig and pair tokens are random.
package local.meeting.stubserver

import java.util.Collections
import java.util.WeakHashMap

/** The IM app id the control plane reports (the shipped deployment's sdkAppId). */
const val CHAT_SDK_APP_ID = 1400000001
private const val AUTHORITY_MS = 10_000L
private const val TICKET_MS = 60_000L
/** A session stays valid this long after its latest chat authority (activity keeps it alive). */
private const val SESSION_MS = 8 * 60 * 60 * 1000L

private class StubChatControlState {
    val nonces = HashMap<String, String>()
    val sessionExpires = HashMap<String, Long>()
    val chatUserIds = HashMap<String, String>()
    val pairTokens = HashMap<String, String>()
}

private val controlStates = Collections.synchronizedMap(WeakHashMap<StubServer, StubChatControlState>())
private val StubServer.control: StubChatControlState
    get() = synchronized(controlStates) { controlStates.getOrPut(this) { StubChatControlState() } }
private val ID = Regex("[A-Za-z0-9_-]{1,128}")
private val DENIED: StubResponse get() = reply(403, "outcome" to "DENIED")

fun StubServer.installChatControl() {
    /** The owner fields of the caller's session, with its session expiry moved on; null without a session. */
    fun owner(request: StubRequest, now: Long): List<Pair<String, String>>? {
        val cookie = request.sessionId ?: return null
        val principal = request.principalId ?: return null
        val state = control
        val expires = maxOf(state.sessionExpires[cookie] ?: 0L, now + SESSION_MS).also { state.sessionExpires[cookie] = it }
        return listOf(
            "principalId" to principal,
            "authVersion" to "1",
            "sessionNonce" to state.nonces.getOrPut(cookie) { token(9) },
            "sessionExpiresAtMillis" to expires.toString(),
            "sdkAppId" to CHAT_SDK_APP_ID.toString(),
        )
    }

    fun chatUserId(principal: String) = control.chatUserIds.getOrPut(principal) { "im_" + token(8) }

    fun authority(request: StubRequest, kind: String, peer: Pair<String, String>? = null): StubResponse = synchronized(lock) {
        val now = chatNow()
        val owner = owner(request, now) ?: return DENIED
        val principal = owner.first().second
        val pairFields = peer?.let { (peerId, token) ->
            listOf("peerId" to peerId, "peerAuthVersion" to "1", "peerChatUserId" to chatUserId(peerId), "pairToken" to token)
        }.orEmpty()
        StubResponse(200, listOf("v" to "1", "scope" to "CONTROLLED_CHAT_AUTHORITY", "outcome" to "ALLOWED",
            "mode" to "CHAT_CONTROL_PLANE", "kind" to kind) + owner + listOf(
            "selfChatUserId" to chatUserId(principal),
            "consoleSite" to "CN",
            "dataCenter" to "LOCAL_STAND_IN",
            "serverNowMillis" to now.toString(),
            "expiresAtMillis" to (now + AUTHORITY_MS).toString(),
            "serviceConnection" to "NOT_CONNECTED",
            "cloudRetention" to "NOT_VERIFIED",
        ) + pairFields)
    }

    route("POST", "/v1/chat/authority") { request -> authority(request, "SESSION") }

    route("POST", "/v1/chat/pair-authority") { request ->
        val principal = request.principalId ?: return@route DENIED
        val peer = request.f("peerId")
        if (peer == null || !peer.matches(ID) || request.form.size != 1) return@route reply(400, "outcome" to "INVALID")
        // Only contacts may chat, as in the private-message endpoints.
        if (peer == principal || contacts[principal]?.contains(peer) != true) return@route reply(404, "outcome" to "NOT_FOUND")
        // The pair token stays the same for this session and peer, so a renewed pair keeps it.
        val token = synchronized(lock) { control.pairTokens.getOrPut("${request.sessionId}\n$peer") { token(32) } }
        authority(request, "PAIR", peer to token)
    }

    route("POST", "/v1/chat/login-ticket") { request ->
        synchronized(lock) {
            val now = chatNow()
            val owner = owner(request, now) ?: return@route DENIED
            val fields = owner.toMap()
            // Whole seconds: issued at or before now, one minute long.
            val issued = now / 1000L * 1000L
            StubResponse(200, listOf(
                "v" to "1", "scope" to "CONTROLLED_CHAT_LOGIN", "outcome" to "ALLOWED", "mode" to "CHAT_LOGIN_PREPARATION",
                "principalId" to fields.getValue("principalId"),
                "sdkAppId" to fields.getValue("sdkAppId"),
                "chatUserId" to chatUserId(fields.getValue("principalId")),
                "issuedAtMillis" to issued.toString(),
                "expiresAtMillis" to (issued + TICKET_MS).toString(),
                "serviceConnection" to "NOT_CONNECTED",
                "cloudRetention" to "NOT_VERIFIED",
                "userSig" to token(32),
                "authVersion" to fields.getValue("authVersion"),
                "sessionNonce" to fields.getValue("sessionNonce"),
                "sessionExpiresAtMillis" to fields.getValue("sessionExpiresAtMillis"),
            ))
        }
    }

    // The signed metadata of a provider message: the ticket that prepare issued under its marker,
    // for either direction of the pair.
    route("POST", "/v1/private-messages/metadata") { request ->
        val principal = request.principalId ?: return@route DENIED
        val peer = request.f("peerId")
        val marker = request.f("operationId")
        val hash = request.f("textHash")
        val ticket = marker?.let { preparedChatTicket(it) }
        if (ticket == null || ticket.textHash != hash ||
            !((ticket.principalId == principal && ticket.peerId == peer) || (ticket.principalId == peer && ticket.peerId == principal))
        ) return@route reply(404, "outcome" to "NOT_FOUND")
        val now = chatNow()
        ok(
            "outcome" to if (now >= ticket.expiresAtMs) "METADATA_EXPIRED" else "METADATA_VERIFIED",
            "metadataScope" to "LOCAL_SIGNED_METADATA_ONLY",
            "serviceConnection" to "NOT_CONNECTED",
            "cloudRetention" to "NOT_VERIFIED",
            "principalId" to ticket.principalId,
            "peerId" to ticket.peerId,
            "operationId" to ticket.operationId,
            "textHash" to ticket.textHash,
            "sentAtMs" to ticket.sentAtMs,
            "expiresAtMs" to ticket.expiresAtMs,
            "serverTimeMs" to now,
        )
    }
}
