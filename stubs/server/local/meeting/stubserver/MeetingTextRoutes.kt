// Meeting text endpoints of the server stand-in: a text channel per meeting with visits,
// sequences, a send rate limit and receipts by operationId.
package local.meeting.stubserver

import java.security.MessageDigest

private class StubTextVisit(val principalId: String, val meetingId: String, val visitId: String, val revision: Long)

private class StubTextMessage(val sequence: Long, val messageId: String, val senderId: String, val text: String)

private const val MAX_TEXT_BYTES = 512
private const val MAX_BUFFER = 200
private const val SEND_BURST = 5
private const val SEND_WINDOW_MS = 10_000L

fun StubServer.installMeetingText() {
    val visits = mutableMapOf<Pair<String, String>, StubTextVisit>()
    val channels = mutableMapOf<String, MutableList<StubTextMessage>>()
    val sequences = mutableMapOf<String, Long>()
    val sends = mutableMapOf<Pair<String, String>, MutableList<Long>>()
    val receipts = mutableMapOf<String, StubResponse>()

    fun visitOf(request: StubRequest): StubTextVisit? {
        val principal = request.principalId ?: return null
        val meetingId = request.f("meetingId") ?: request.q("meetingId") ?: return null
        val visitId = request.f("visitId") ?: request.q("visitId") ?: return null
        return visits[principal to visitId]?.takeIf { it.meetingId == meetingId && meetings[meetingId]?.ended == false }
    }

    fun proof(visit: StubTextVisit, operationId: String, outcome: String, hash: String, messageId: String, sequence: String) = ok(
        "outcome" to outcome, "principalId" to visit.principalId, "meetingId" to visit.meetingId,
        "visitId" to visit.visitId, "revision" to visit.revision, "operationId" to operationId,
        "textHash" to hash, "messageId" to messageId, "sequence" to sequence, "noLateCommit" to 1, "terminal" to 1,
    )

    route("POST", "/v1/meeting-text/join") { request ->
        val principal = request.principalId ?: return@route unauthenticated
        val meetingId = request.f("meetingId").orEmpty()
        val visitId = request.f("visitId").orEmpty()
        val revision = request.f("revision")?.toLongOrNull()?.takeIf { it >= 1 } ?: return@route reply(400, "outcome" to "INVALID")
        synchronized(lock) {
            val meeting = meetings[meetingId]
            if (meeting == null || meeting.ended || principal !in meeting.members) return@route reply(403, "outcome" to "DENIED")
            visits[principal to visitId] = StubTextVisit(principal, meetingId, visitId, revision)
            ok(
                "outcome" to "TEXT_JOINED", "principalId" to principal, "meetingId" to meetingId, "visitId" to visitId,
                "revision" to revision, "afterSequence" to 0, "maxTextBytes" to MAX_TEXT_BYTES, "maxBuffer" to MAX_BUFFER,
                "sendBurst" to SEND_BURST, "sendWindowMs" to SEND_WINDOW_MS,
            )
        }
    }

    route("POST", "/v1/meeting-text/send") { request ->
        if (request.principalId == null) return@route unauthenticated
        val operationId = request.f("operationId").orEmpty()
        val text = request.f("text").orEmpty()
        synchronized(lock) {
            receipts[operationId]?.let { return@route it }
            val visit = visitOf(request) ?: return@route reply(403, "outcome" to "DENIED")
            if (text.isBlank() || text.toByteArray().size > MAX_TEXT_BYTES) return@route reply(400, "outcome" to "INVALID")
            val hash = MessageDigest.getInstance("SHA-256").digest(text.toByteArray())
                .joinToString("") { "%02x".format(it.toInt() and 255) }
            val now = System.currentTimeMillis()
            val recent = sends.getOrPut(visit.principalId to visit.meetingId) { mutableListOf() }
            recent.removeAll { now - it >= SEND_WINDOW_MS }
            val response = if (recent.size >= SEND_BURST) {
                proof(visit, operationId, "RATE_LIMITED", hash, "", "")
            } else {
                recent += now
                val sequence = (sequences[visit.meetingId] ?: 0L) + 1
                sequences[visit.meetingId] = sequence
                val message = StubTextMessage(sequence, "msg" + token(8), visit.principalId, text)
                channels.getOrPut(visit.meetingId) { mutableListOf() }.apply { add(message); if (size > MAX_BUFFER) removeAt(0) }
                proof(visit, operationId, "SENT", hash, message.messageId, sequence.toString())
            }
            receipts[operationId] = response
            response
        }
    }

    route("GET", "/v1/meeting-text/receipt") { request ->
        if (request.principalId == null) return@route unauthenticated
        val operationId = request.q("operationId").orEmpty()
        synchronized(lock) {
            receipts[operationId]?.let { return@route it }
            val visit = visitOf(request) ?: return@route reply(403, "outcome" to "DENIED")
            // An operation that never arrived stays unobserved: it can no longer commit.
            proof(visit, operationId, "UNOBSERVED", "", "", "").also { receipts[operationId] = it }
        }
    }

    route("GET", "/v1/meeting-text/messages") { request ->
        if (request.principalId == null) return@route unauthenticated
        val after = request.q("after")?.toLongOrNull()?.takeIf { it >= 0 } ?: return@route reply(400, "outcome" to "INVALID")
        synchronized(lock) {
            val visit = visitOf(request) ?: return@route reply(403, "outcome" to "DENIED")
            val meeting = meetings.getValue(visit.meetingId)
            val channel = channels[visit.meetingId].orEmpty()
            // Only messages of current members are handed on, and a page stays within the client's ceiling.
            val newer = channel.filter { it.sequence > after && it.senderId in meeting.members }
            val page = newer.take(10)
            val gap = channel.firstOrNull()?.let { it.sequence > after + 1 } ?: false
            val fields = mutableListOf<Pair<String, Any?>>(
                "outcome" to "TEXT_MESSAGES", "principalId" to visit.principalId, "meetingId" to visit.meetingId,
                "visitId" to visit.visitId, "revision" to visit.revision, "count" to page.size,
                "afterSequence" to (page.lastOrNull()?.sequence ?: after), "more" to if (newer.size > 10) 1 else 0,
                "gap" to if (gap) 1 else 0,
            )
            page.forEachIndexed { i, message ->
                fields += listOf(
                    "messageId$i" to message.messageId, "sequence$i" to message.sequence,
                    "senderId$i" to message.senderId, "text$i" to message.text,
                )
            }
            ok(*fields.toTypedArray())
        }
    }

    route("POST", "/v1/meeting-text/leave") { request ->
        val principal = request.principalId ?: return@route unauthenticated
        synchronized(lock) { visits.remove(principal to request.f("visitId").orEmpty()) }
        ok("outcome" to "TEXT_LEFT")
    }
}
