// Contacts endpoints of the server stand-in (stands in for the meeting server's contacts and
// friend requests): the accepted contacts of the seed file, account lookup, and friend requests
// stored once per operationId and answered again by receipt.
package local.meeting.stubserver

private val DENIED: StubResponse get() = reply(403, "outcome" to "DENIED")
private val ID = Regex("[A-Za-z0-9_-]{1,128}")
private const val PAGE_SIZE = 10

/** One friend-request operation as first answered; requestId is set only when SENT. */
private class StubContactOperation(val senderId: String, val recipientId: String, val outcome: String, val requestId: String)

fun StubServer.installContacts() {
    val operations = HashMap<String, StubContactOperation>()

    fun relationship(caller: String, target: String): String = when {
        contacts[caller].orEmpty().contains(target) -> "ACCEPTED"
        operations.values.any { it.outcome == "SENT" && it.senderId == caller && it.recipientId == target } -> "OUTGOING_PENDING"
        operations.values.any { it.outcome == "SENT" && it.senderId == target && it.recipientId == caller } -> "INCOMING_PENDING"
        else -> "NONE"
    }

    // Ascending ids after the cursor, ten to a page; the cursor is the last id of a full page
    // that has more after it.
    route("GET", "/v1/contacts") { request ->
        val caller = request.principalId ?: return@route DENIED
        val after = request.q("after")
        if (after != null && !ID.matches(after)) return@route reply(400, "outcome" to "INVALID")
        val rest = contacts[caller].orEmpty().sorted().filter { after == null || it > after }
        val page = rest.take(PAGE_SIZE)
        val nextCursor = if (rest.size > PAGE_SIZE) page.last() else ""
        ok(
            "outcome" to "CONTACT_LIST", "principalId" to caller, "count" to page.size, "nextCursor" to nextCursor,
            *page.mapIndexed { index, id -> "contactId$index" to id }.toTypedArray(),
        )
    }

    // The caller's own account is not found: nobody adds themselves.
    route("POST", "/v1/contacts/lookup") { request ->
        val caller = request.principalId ?: return@route DENIED
        val number = request.f("account") ?: return@route reply(400, "outcome" to "INVALID")
        val target = accounts[number]?.principalId?.takeIf { it != caller }
            ?: return@route ok("outcome" to "NOT_FOUND", "principalId" to caller, "account" to number)
        val relation = synchronized(lock) { relationship(caller, target) }
        ok(
            "outcome" to "FOUND", "principalId" to caller, "account" to number, "targetId" to target,
            "relationship" to relation, "canRequest" to (relation == "NONE"),
        )
    }

    // POST sends once per operationId; a repeated POST or the GET answers what was stored. A GET
    // for an operation never received stores it as DENIED, so a late POST cannot send it after all.
    // An operationId that belongs to another sender or recipient is answered DENIED and not stored.
    fun operation(request: StubRequest, recipientId: String?): StubResponse {
        val caller = request.principalId ?: return DENIED
        val operationId = request.path.removePrefix("/v1/contact-requests/operations/")
        if (!ID.matches(operationId) || recipientId == null || !ID.matches(recipientId)) {
            return reply(400, "outcome" to "INVALID")
        }
        val stored = synchronized(lock) {
            operations.getOrPut(operationId) {
                val known = accounts.values.any { it.principalId == recipientId }
                if (request.method == "POST" && known && recipientId != caller && relationship(caller, recipientId) == "NONE") {
                    StubContactOperation(caller, recipientId, "SENT", token(12))
                } else {
                    StubContactOperation(caller, recipientId, "DENIED", "")
                }
            }
        }
        val own = stored.senderId == caller && stored.recipientId == recipientId
        return ok(
            "outcome" to if (own) stored.outcome else "DENIED", "senderId" to caller, "recipientId" to recipientId,
            "operationId" to operationId, "requestId" to if (own) stored.requestId else "",
        )
    }
    routePrefix("POST", "/v1/contact-requests/operations/") { request -> operation(request, request.f("recipientId")) }
    routePrefix("GET", "/v1/contact-requests/operations/") { request -> operation(request, request.q("recipientId")) }
}
