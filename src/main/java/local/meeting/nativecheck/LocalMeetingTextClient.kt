/*
 * Wraps a LocalRequestSession to join a meeting's text channel, send text, look up a send's
 * receipt, page through messages and leave. Each public call checks that the session has a live
 * cookie and that the ids belong to its principal, then sends a form POST or query GET with the
 * session's headers. A reply counts only if it passes safe and carries exactly the expected field
 * names and echoed values. Otherwise the call returns null, as it does on a malformed number or
 * any exception. join yields the visit that read and leave take, and send and receipt share parse.
 */
package local.meeting.nativecheck

import java.security.MessageDigest

class LocalMeetingTextClient(private val session: LocalRequestSession) {
    val isUsable get() = session.hasLiveCookie

    fun join(meetingId: String, visitId: String, revision: Long): MeetingTextVisit? { return try {
        if (!isUsable || !id(meetingId) || !id(visitId) || revision < 1) return null
        val r = LocalSessionProtocol.exchange(session.transport, "/v1/meeting-text/join",
            LocalSessionProtocol.form(mapOf("meetingId" to meetingId, "visitId" to visitId,
                "revision" to revision.toString())), session.requestHeaders())
        // The key set must match exactly, so one extra or missing field rejects the reply, and
        // every echoed id and the revision must equal what was sent.
        val f = r?.fields?.takeIf { safe(r) && it.keys == setOf("v", "scope", "outcome", "principalId", "meetingId",
            "visitId", "revision", "afterSequence", "maxTextBytes", "maxBuffer", "sendBurst", "sendWindowMs") &&
            base(it, "TEXT_JOINED") && it["principalId"] == session.principalId && it["meetingId"] == meetingId &&
            it["visitId"] == visitId && it["revision"] == revision.toString() } ?: return null
        val after = number(f["afterSequence"]); val cap = number(f["maxTextBytes"])
        val buffer = number(f["maxBuffer"]); val burst = number(f["sendBurst"]); val window = number(f["sendWindowMs"])
        // Burst and window limits are only validated; the visit keeps the text and buffer limits.
        if (after == null || cap == null || cap !in 1L..512L || buffer == null || buffer !in 1L..1_000L ||
            burst == null || burst !in 1L..100L || window == null || window !in 100L..60_000L) return null
        // The cap can safely become an Int because it was just bounded to 512, and the join cursor
        // becomes the lowest value read will accept.
        MeetingTextVisit(session.principalId, meetingId, visitId, revision, after, cap.toInt(), buffer.toInt())
    } catch (e: Exception) {
        null
    }
    }

    fun send(operation: MeetingTextOperation, text: String, maxTextBytes: Int): MeetingTextProof? { return try {
        // Recomputing the SHA-256 of text ties the outgoing text to the hash fixed in the
        // operation, so mismatched text is refused before any request.
        if (!validOperation(operation) || !validText(text, maxTextBytes) || hash(text) != operation.textHash) return null
        parse(LocalSessionProtocol.exchange(session.transport, "/v1/meeting-text/send",
            LocalSessionProtocol.form(mapOf("meetingId" to operation.meetingId,
                "visitId" to operation.visitId, "operationId" to operation.operationId, "text" to text)),
            session.requestHeaders()), operation)
    } catch (e: Exception) {
        null
    }
    }

    fun receipt(operation: MeetingTextOperation): MeetingTextProof? { return try {
        if (!validOperation(operation)) return null
        // validOperation limits every id to letters, digits, underscore and hyphen, which lets
        // them go into the query without encoding.
        parse(LocalSessionProtocol.get(session.transport, "/v1/meeting-text/receipt",
            "meetingId=${operation.meetingId}&visitId=${operation.visitId}" +
                "&operationId=${operation.operationId}", session.requestHeaders()), operation)
    } catch (e: Exception) {
        null
    }
    }

    /**
     * textHash must be 64 lowercase hex digits, the form hash produces.
     */
    private fun validOperation(operation: MeetingTextOperation) = isUsable &&
        operation.principalId == session.principalId &&
        listOf(operation.principalId, operation.meetingId, operation.visitId, operation.operationId).all(::id) &&
        operation.revision > 0 && operation.textHash.matches(Regex("[0-9a-f]{64}"))

    private fun parse(r: LocalSessionResponse?, operation: MeetingTextOperation): MeetingTextProof? {
        if (!safe(r)) return null
        val f = r!!.fields
        if (f.keys != setOf("v", "scope", "outcome", "principalId", "meetingId", "visitId", "revision",
                "operationId", "textHash", "messageId", "sequence", "noLateCommit", "terminal") ||
            f["v"] != "1" || f["scope"] != "LOCAL_TEST" || f["principalId"] != operation.principalId ||
            f["meetingId"] != operation.meetingId || f["visitId"] != operation.visitId ||
            f["revision"] != operation.revision.toString() || f["operationId"] != operation.operationId) return null
        // This check runs before the textHash comparison because an UNOBSERVED reply carries an
        // empty textHash, and it counts only when all result fields are empty and both final flags
        // are 1.
        if (f["outcome"] == "UNOBSERVED" && f["textHash"] == "" && f["messageId"] == "" && f["sequence"] == "" &&
            f["noLateCommit"] == "1" && f["terminal"] == "1") return MeetingTextProof("NOT_SENT")
        if (f["textHash"] != operation.textHash || f["noLateCommit"] != "1" || f["terminal"] != "1") return null
        return when (f["outcome"]) {
            "SENT" -> if (f["messageId"].orEmpty().let(::id) && (number(f["sequence"]) ?: 0L) > 0L)
                MeetingTextProof("SENT", f["messageId"]) else null
            "RATE_LIMITED" -> if (f["messageId"] == "" && f["sequence"] == "") MeetingTextProof("RATE_LIMITED") else null
            else -> null
        }
    }

    fun read(visit: MeetingTextVisit, afterSequence: Long, currentParticipantIds: Set<String>): MeetingTextPage? { return try {
        if (!isUsable || visit.principalId != session.principalId || !id(visit.meetingId) || !id(visit.visitId) ||
            afterSequence < visit.afterSequence) return null
        val r = LocalSessionProtocol.get(session.transport, "/v1/meeting-text/messages",
            "meetingId=${visit.meetingId}&visitId=${visit.visitId}&after=$afterSequence", session.requestHeaders())
        val f = r?.fields?.takeIf { safe(r) && base(it, "TEXT_MESSAGES") && it["principalId"] == visit.principalId &&
            it["meetingId"] == visit.meetingId && it["visitId"] == visit.visitId && it["revision"] == visit.revision.toString() } ?: return null
        parseRows(f, visit, afterSequence, currentParticipantIds)
    } catch (e: Exception) {
        null
    }
    }

    private fun parseRows(f: Map<String, String>, visit: MeetingTextVisit, after: Long, participants: Set<String>): MeetingTextPage? {
        // A page holds at most 10 rows.
        val count = number(f["count"])?.takeIf { it <= 10 }?.toInt() ?: return null
        val cursor = number(f["afterSequence"])?.takeIf { it >= after } ?: return null
        if (f["more"] !in setOf("0", "1") || f["gap"] !in setOf("0", "1")) return null
        // Each row adds four names suffixed by its index, so count 2 expects 11 + 8 = 19 keys.
        val expected = mutableSetOf("v", "scope", "outcome", "principalId", "meetingId", "visitId", "revision", "count",
            "afterSequence", "more", "gap")
        // Row sequences must rise strictly; the page cursor must equal the last row's sequence.
        var previous = after
        val rows = buildList {
            repeat(count) { index ->
                expected += listOf("messageId", "sequence", "senderId", "text").map { "$it$index" }
                // buildList and repeat are inline, so these returns leave parseRows itself, and
                // one bad row rejects the whole page.
                val sequence = number(f["sequence$index"]) ?: return null
                val messageId = f["messageId$index"] ?: return null
                val sender = f["senderId$index"] ?: return null
                val text = f["text$index"] ?: return null
                // For example, with after 5, rows with sequences 6 and 9 pass and the cursor must
                // then be 9, while sequences 6 and 6 fail.
                if (!id(messageId) || !id(sender) || sender !in participants || sequence <= previous ||
                    !validText(text, visit.maxTextBytes)) return null
                previous = sequence
                add(MeetingTextRecord(messageId, sender, text))
            }
        }
        // Duplicate messageIds reject the page, and with no rows the cursor only needs to be at
        // least after.
        if (f.keys != expected || rows.map(MeetingTextRecord::messageId).distinct().size != count ||
            (rows.isNotEmpty() && cursor != previous)) return null
        return MeetingTextPage(rows, cursor, f["more"] == "1", f["gap"] == "1")
    }

    fun leave(visit: MeetingTextVisit) {
        try {
            // The reply is never read and exceptions are swallowed, so leave gives no sign of
            // whether the server acted.
            if (isUsable && visit.principalId == session.principalId && id(visit.meetingId) && id(visit.visitId))
                LocalSessionProtocol.exchange(session.transport, "/v1/meeting-text/leave",
                    LocalSessionProtocol.form(mapOf("meetingId" to visit.meetingId, "visitId" to visit.visitId)),
                    session.requestHeaders())
        } catch (e: Exception) {
        }
    }

    /**
     * isUsable is checked again so that a cookie which lapses during the call still voids the
     * reply.
     */
    private fun safe(r: LocalSessionResponse?) = isUsable && r != null && r.status == 200 &&
        r.setCookies.isEmpty() && r.cacheControl == "no-store"

    private fun base(f: Map<String, String>, outcome: String) =
        f["v"] == "1" && f["scope"] == "LOCAL_TEST" && f["outcome"] == outcome

    companion object {
        fun id(value: String) = value.matches(Regex("[A-Za-z0-9_-]{1,128}"))
        /**
         * Bytes are counted in UTF-8, so with maxBytes 2 "é" (2 bytes) passes but "éa" (3 bytes)
         * fails, and the default 512 equals join's largest cap.
         */
        fun validText(value: String, maxBytes: Int = 512) = LocalSessionProtocol.wellFormed(value) &&
            value.isNotBlank() && !value.any { it == Char(0) } &&
            value.toByteArray(Charsets.UTF_8).size <= maxBytes
        /**
         * The output is lowercase hex with two digits per byte, and masking with 255 keeps
         * negative bytes from formatting with a sign.
         */
        fun hash(value: String) = MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it.toInt() and 255) }
        /**
         * Only canonical decimals pass: no sign, no leading zeros, at most 16 digits and at most
         * 2^53−1, so "0" and "42" pass while "042" and "9999999999999999" fail.
         */
        private fun number(value: String?) = value?.takeIf { it.matches(Regex("0|[1-9][0-9]{0,15}")) }
            ?.toLongOrNull()?.takeIf { it <= 9_007_199_254_740_991L }
    }
}
