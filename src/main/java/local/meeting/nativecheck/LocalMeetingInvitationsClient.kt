/*
 * Wraps a live request session to send, decide, fetch receipts for, and list meeting invitations.
 * Each operation is checked locally before any request goes out. A reply counts only when it
 * echoes the request exactly. send, decide and receipt share validOperation for the request and
 * parse for the reply, while list pairs with parsePage. Every public call returns null on a
 * rejected input, a bad reply or a thrown exception. isUsable is checked again after the reply, so
 * a session that lost its live cookie mid-call yields nothing.
 */
package local.meeting.nativecheck

/** Native local client for meeting invitation operations over a live request session. */
internal class LocalMeetingInvitationsClient(private val session: LocalRequestSession) {
  fun isUsable() = session.hasLiveCookie

  fun send(o: MeetingInvitationOperation) = issue(o, "/v1/meeting-invitations/send",
    mapOf("operationId" to o.operationId, "meetingId" to o.meetingId, "recipientId" to o.recipientId))

  fun decide(o: MeetingInvitationOperation) = issue(o, "/v1/meeting-invitations/decide",
    mapOf("operationId" to o.operationId, "invitationId" to o.invitationId, "kind" to o.kind))

  /**
   * Reads the outcome of an earlier operation with a GET keyed by operationId, under the same
   * checks as issue.
   */
  fun receipt(o: MeetingInvitationOperation): MeetingInvitationProof? = try {
    if (!validOperation(o)) null
    else parse(LocalSessionProtocol.get(session.transport, "/v1/meeting-invitations/receipt",
      "operationId=${o.operationId}", session.requestHeaders()), o)
  } catch (_: Exception) { null }

  private fun issue(o: MeetingInvitationOperation, path: String,
      form: Map<String, String>): MeetingInvitationProof? = try {
    if (!validOperation(o)) null
    else parse(LocalSessionProtocol.exchange(session.transport, path,
      LocalSessionProtocol.form(form), session.requestHeaders()), o)
  } catch (_: Exception) { null }

  /**
   * SEND needs an empty invitationId and the principal as sender. ACCEPT and REJECT need a valid
   * invitationId and the principal as recipient. Any other kind fails, as does a sender equal to
   * the recipient.
   */
  private fun validOperation(o: MeetingInvitationOperation): Boolean {
    if (!isUsable() || o.principalId != session.principalId) return false
    val ids = listOf(o.principalId, o.operationId, o.meetingId, o.senderId, o.recipientId)
    if (!ids.all(::validId) || !validTitle(o.title) || o.senderId == o.recipientId) return false
    return (o.kind == "SEND" && o.invitationId.isEmpty() && o.senderId == o.principalId) ||
        (o.kind in setOf("ACCEPT", "REJECT") && validId(o.invitationId) &&
        o.recipientId == o.principalId)
  }

  /**
   * The reply must set no cookies, be no-store, and carry exactly these fourteen keys. It must
   * echo every operation field and mark both noLateCommit and terminal as "1".
   */
  private fun parse(r: LocalSessionResponse?, o: MeetingInvitationOperation) =
    if (!isUsable() || r == null || r.status != 200 || r.setCookies.isNotEmpty() ||
        r.cacheControl != "no-store" || r.fields.keys != setOf("v", "scope", "outcome",
        "principalId", "operationId", "kind", "invitationId", "meetingId",
        "senderId", "recipientId", "title", "locator", "noLateCommit", "terminal") ||
        r.fields["v"] != "1" || r.fields["scope"] != "LOCAL_TEST" ||
        r.fields["principalId"] != o.principalId || r.fields["operationId"] != o.operationId ||
        r.fields["kind"] != o.kind || r.fields["meetingId"] != o.meetingId ||
        r.fields["senderId"] != o.senderId || r.fields["recipientId"] != o.recipientId ||
        r.fields["noLateCommit"] != "1" || r.fields["terminal"] != "1") null else {
      val outcome = r.fields.getValue("outcome"); val locator = r.fields.getValue("locator")
      // SENT must return a fresh valid invitationId and the same title, while DENIED must return
      // both blank. In either case the locator stays empty.
      val accepted = o.kind == "SEND" && ((outcome == "SENT" && validId(r.fields["invitationId"] ?: "") &&
          r.fields["title"] == o.title && locator.isEmpty()) || (outcome == "DENIED" && r.fields["invitationId"] == "" &&
          r.fields["title"] == "" && locator.isEmpty()))
      // ACCEPTED must return the meetingId as locator. The other outcomes need an empty locator,
      // and REJECTED is allowed only for REJECT. An empty locator becomes null in the proof.
      if (accepted || (o.kind != "SEND" && r.fields["invitationId"] == o.invitationId && r.fields["title"] == o.title &&
              ((o.kind == "ACCEPT" && outcome == "ACCEPTED" && locator == o.meetingId) ||
                  (locator.isEmpty() && (outcome in setOf("EXPIRED", "DENIED", "NO_EFFECT") ||
                      (o.kind == "REJECT" && outcome == "REJECTED")))))) MeetingInvitationProof(outcome, locator.ifEmpty { null }) else null
    }

  fun list(after: String? = null): MeetingInvitationPage? = try {
    if (!isUsable() || (after != null && !validId(after))) null
    else LocalSessionProtocol.get(session.transport, "/v1/meeting-invitations",
      after?.let { "after=$it" }, session.requestHeaders())
      ?.takeIf { isUsable() && it.status == 200 && it.setCookies.isEmpty() &&
        it.cacheControl == "no-store" }?.let { parsePage(it.fields, after) }
  } catch (_: Exception) { null }

  private fun parsePage(f: Map<String, String>, after: String?): MeetingInvitationPage? {
    // The pattern limits count to 0 through 10, so "010" or "11" fails.
    val count = f["count"]?.takeIf { it.matches(Regex("0|[1-9]|10")) }?.toIntOrNull() ?: return null
    if (f["v"] != "1" || f["scope"] != "LOCAL_TEST" ||
        f["outcome"] != "INVITATION_LIST" || f["recipientId"] != session.principalId)
      return null
    val allowed = mutableSetOf("v", "scope", "outcome", "recipientId", "count", "nextCursor")
    // Ids must rise strictly in string order from the cursor: after "b", a first row "b" or "a"
    // fails the page.
    val rows = mutableListOf<MeetingInvitationRow>(); var previous = after ?: ""
    for (i in 0 until count) {
      allowed += listOf("invitationId", "meetingId", "title", "senderId", "state",
        "expiresAtMillis").map { it + i }
      val id = f["invitationId$i"] ?: return null
      val expires = f["expiresAtMillis$i"]?.takeIf { it.matches(Regex("[1-9][0-9]{0,15}")) }?.toLongOrNull()
        ?.takeIf { it <= 9_007_199_254_740_991L } ?: return null
      if (!validId(id) || id <= previous || !validId(f["meetingId$i"] ?: "") ||
          !validTitle(f["title$i"] ?: "") || !validId(f["senderId$i"] ?: "") ||
          f["senderId$i"] == session.principalId || f["state$i"] !in
          setOf("PENDING", "ACCEPTED", "REJECTED", "EXPIRED", "INVALIDATED")
      ) return null
      rows += MeetingInvitationRow(id, f["meetingId$i"]!!, f["title$i"]!!, f["senderId$i"]!!,
        f["state$i"]!!, expires); previous = id
    }
    val cursor = f["nextCursor"] ?: return null
    // Extra keys fail the page. A non-empty cursor is allowed only on a full page of 10, and it
    // must equal the last id: count 3 with nextCursor "x" gives null.
    if (f.keys != allowed || (cursor != "" &&
            (count != 10 || cursor != previous))) return null
    return MeetingInvitationPage(rows.toList(), cursor.takeIf { it.isNotEmpty() })
  }

  companion object {
    fun validId(s: String) = s.matches(Regex("[A-Za-z0-9_-]{1,128}"))
    /**
     * Titles must be non-blank, at most 256 UTF-8 bytes, and free of control characters.
     */
    fun validTitle(s: String) = LocalSessionProtocol.wellFormed(s) &&
      s.isNotBlank() && s.toByteArray().size <= 256 && s.none { it.code < 0x20 || it.code == 0x7f }
  }
}
