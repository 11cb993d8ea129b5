// Meeting invitation endpoints of the server stand-in: invitations kept per recipient with their
// states and expiry, sends and decisions stored by operationId and answered again by receipt.
package local.meeting.stubserver

private class StubInvitation(
    val invitationId: String,
    val meetingId: String,
    val title: String,
    val senderId: String,
    val recipientId: String,
    val expiresAtMillis: Long,
    var state: String = "PENDING",
)

private const val INVITATION_LIFETIME_MILLIS = 24L * 60 * 60 * 1000

fun StubServer.installInvitations() {
    val invitations = sortedMapOf<String, StubInvitation>()
    val receipts = mutableMapOf<String, StubResponse>()
    var counter = 0

    fun stateOf(invitation: StubInvitation): String {
        if (invitation.state == "PENDING") {
            if (meetings[invitation.meetingId]?.ended != false) invitation.state = "INVALIDATED"
            else if (System.currentTimeMillis() > invitation.expiresAtMillis) invitation.state = "EXPIRED"
        }
        return invitation.state
    }

    fun answer(
        principal: String, operationId: String, kind: String, outcome: String, invitationId: String,
        meetingId: String, senderId: String, recipientId: String, title: String, locator: String,
    ) = ok(
        "outcome" to outcome, "principalId" to principal, "operationId" to operationId, "kind" to kind,
        "invitationId" to invitationId, "meetingId" to meetingId, "senderId" to senderId,
        "recipientId" to recipientId, "title" to title, "locator" to locator, "noLateCommit" to 1, "terminal" to 1,
    )

    route("POST", "/v1/meeting-invitations/send") { request ->
        val principal = request.principalId ?: return@route unauthenticated
        val operationId = request.f("operationId").orEmpty()
        val meetingId = request.f("meetingId").orEmpty()
        val recipientId = request.f("recipientId").orEmpty()
        synchronized(lock) {
            receipts[operationId]?.let { return@route it }
            val meeting = meetings[meetingId]
            // Only a member of a live meeting may invite, and only one of its accepted contacts.
            val allowed = meeting != null && !meeting.ended && principal in meeting.members &&
                recipientId in contacts[principal].orEmpty() && recipientId !in meeting.members
            val response = if (allowed) {
                val invitation = StubInvitation(
                    "inv%08d".format(++counter), meetingId, meeting!!.title, principal, recipientId,
                    System.currentTimeMillis() + INVITATION_LIFETIME_MILLIS,
                )
                invitations[invitation.invitationId] = invitation
                answer(principal, operationId, "SEND", "SENT", invitation.invitationId, meetingId, principal, recipientId, invitation.title, "")
            } else {
                answer(principal, operationId, "SEND", "DENIED", "", meetingId, principal, recipientId, "", "")
            }
            receipts[operationId] = response
            response
        }
    }

    route("POST", "/v1/meeting-invitations/decide") { request ->
        val principal = request.principalId ?: return@route unauthenticated
        val operationId = request.f("operationId").orEmpty()
        val kind = request.f("kind").orEmpty()
        synchronized(lock) {
            receipts[operationId]?.let { return@route it }
            val invitation = invitations[request.f("invitationId")]?.takeIf { it.recipientId == principal }
                ?: return@route reply(404, "outcome" to "NOT_FOUND")
            val outcome = when {
                kind !in setOf("ACCEPT", "REJECT") -> return@route reply(400, "outcome" to "INVALID")
                stateOf(invitation) == "EXPIRED" || invitation.state == "INVALIDATED" -> "EXPIRED"
                invitation.state != "PENDING" -> "NO_EFFECT"
                kind == "ACCEPT" -> "ACCEPTED"
                else -> "REJECTED"
            }
            if (outcome == "ACCEPTED" || outcome == "REJECTED") invitation.state = outcome
            // Accepting makes the recipient a member of the meeting, so its join is admitted.
            if (outcome == "ACCEPTED") meetings[invitation.meetingId]?.members?.add(principal)
            val response = answer(
                principal, operationId, kind, outcome, invitation.invitationId, invitation.meetingId,
                invitation.senderId, principal, invitation.title, if (outcome == "ACCEPTED") invitation.meetingId else "",
            )
            receipts[operationId] = response
            response
        }
    }

    route("GET", "/v1/meeting-invitations/receipt") { request ->
        if (request.principalId == null) return@route unauthenticated
        synchronized(lock) {
            receipts[request.q("operationId")]?.takeIf { it.fields.contains("principalId" to request.principalId) }
                ?: reply(404, "outcome" to "NOT_FOUND")
        }
    }

    route("GET", "/v1/meeting-invitations") { request ->
        val principal = request.principalId ?: return@route unauthenticated
        val after = request.q("after").orEmpty()
        synchronized(lock) {
            val mine = invitations.values.filter { it.recipientId == principal && it.invitationId > after }
            val page = mine.take(10)
            val fields = mutableListOf<Pair<String, Any?>>(
                "outcome" to "INVITATION_LIST", "recipientId" to principal, "count" to page.size,
                "nextCursor" to if (page.size == 10 && mine.size > 10) page.last().invitationId else "",
            )
            page.forEachIndexed { i, invitation ->
                fields += listOf(
                    "invitationId$i" to invitation.invitationId, "meetingId$i" to invitation.meetingId,
                    "title$i" to invitation.title, "senderId$i" to invitation.senderId,
                    "state$i" to stateOf(invitation), "expiresAtMillis$i" to invitation.expiresAtMillis,
                )
            }
            ok(*fields.toTypedArray())
        }
    }
}
