/*
 * Prepares, sends, fetches receipts for and loads private chat messages over one local session,
 * and turns each server reply into a typed result only after strict checks. Every public call
 * checks usability, takes a local time mark, makes one request, takes a second mark, then rejects
 * any reply whose status, cookies, key set or echoed values differ from what was asked. A 403
 * carrying exactly the denied body maps to Denied, and usability is checked again after the
 * request, so a session that lapses mid-call also yields Denied. The reply's server time is tied
 * to the two marks through the shared clock state and must fit the ticket or message lifetimes.
 * prepare yields the ticket that send and receipt later use.
 */
package local.meeting.nativecheck

import java.net.CookieHandler
import java.net.URI
import java.util.Collections

class LocalPrivateChatClient(
  private val session: LocalRequestSession,
  clock: ChatMonotonicClock = ChatMonotonicClock { System.nanoTime() / 1_000_000L },
) {
  private val root: URI = session.transport.root
  // The clock state uses the same usability test as isUsable, so its marks fail under the same
  // conditions that deny requests.
  private val time = ChatClockState(
    clock = clock,
    usable = { session.hasLiveCookie && CookieHandler.getDefault() == null },
  )

  init {
    // require throws IllegalArgumentException, so a client is never built for a principal id that
    // fails chatId.
    require(chatId(session.principalId))
  }

  val principalId: String get() = session.principalId
  val serviceOrigin get() = session.transport.origin
  // Needs both a live session cookie and no process-wide CookieHandler; it is read again at
  // several points in each call.
  val isUsable: Boolean get() = session.hasLiveCookie && CookieHandler.getDefault() == null

  // Compares only principal and origin, not the session object.
  fun sameContext(other: LocalPrivateChatClient) =
    principalId == other.principalId && serviceOrigin == other.serviceOrigin

  fun prepare(peerId: String, textHash: String): ChatPrepareResult {
    if (!isUsable) return ChatPrepareResult.Denied
    if (!validPeer(peerId) || !chatHash(textHash)) return ChatPrepareResult.Unavailable
    try {
      // The mark is taken before the request so the reply's server time can be placed between two
      // local readings.
      val before = time.mark() ?: return ChatPrepareResult.Unavailable
      val response = LocalSessionProtocol.get(
        session.transport, "/v1/private-messages/prepare",
        "peerId=$peerId&textHash=$textHash", session.requestHeaders(),
      )
      // A failed second mark is reported as Denied if the session lapsed during the request,
      // otherwise as Unavailable.
      val after = time.mark()
        ?: return if (!isUsable) ChatPrepareResult.Denied else ChatPrepareResult.Unavailable
      if (!isUsable) return ChatPrepareResult.Denied
      if (response == null) return ChatPrepareResult.Unavailable
      if (denied(response)) return ChatPrepareResult.Denied
      // The key set must equal readyKeys exactly, so any missing or extra field rejects the reply.
      if (!success(response) || response.fields.keys != readyKeys ||
          response.fields["outcome"] != "CHAT_READY") {
        return ChatPrepareResult.Unavailable
      }
      // parseTicket also checks that the reply echoes this principal, the peer and the hash.
      val ticket = parseTicket(response.fields, peerId, textHash) ?: return ChatPrepareResult.Unavailable
      val anchor = anchor(response.fields, before, after) ?: return ChatPrepareResult.Unavailable
      // The server time must fall inside the ticket's lifetime.
      if (anchor.serverTimeMs !in ticket.sentAtMs until ticket.expiresAtMs ||
          anchor.bounds() == null) {
        return ChatPrepareResult.Unavailable
      }
      // A last usability check stops a ticket from being returned after the session lapsed.
      return if (isUsable) ChatPrepareResult.Ready(ticket, anchor) else ChatPrepareResult.Denied
    } catch (e: Exception) {
      // Any exception becomes Denied or Unavailable, so callers never see one thrown from a
      // request.
      return if (!isUsable) ChatPrepareResult.Denied else ChatPrepareResult.Unavailable
    }
  }

  fun send(original: ChatOperation) = operation(original.ticket, original.exactText)
  fun receipt(original: ChatOperation) = receipt(original.ticket)

  fun receipt(original: ChatTicket) = operation(original, null)

  // Shared by send and receipt; text is null only for the receipt path.
  private fun operation(original: ChatTicket, text: String?): ChatSendResult {
    if (!isUsable) return ChatSendResult.Denied
    if (original.principalId != principalId || !validPeer(original.peerId)) {
      return ChatSendResult.Unavailable
    }
    try {
      val before = time.mark() ?: return ChatSendResult.Unavailable
      val path = "/v1/private-messages/operations/${original.operationId}"
      // Without text this only fetches the receipt of an earlier send.
      val response = if (text == null) {
        LocalSessionProtocol.get(
          session.transport, path,
          "peerId=${original.peerId}&textHash=${original.textHash}", session.requestHeaders(),
        )
      } else {
        LocalSessionProtocol.exchange(
          session.transport, path,
          LocalSessionProtocol.form(linkedMapOf("peerId" to original.peerId, "text" to text)),
          session.requestHeaders(),
        )
      }
      val after = time.mark()
        ?: return if (!isUsable) ChatSendResult.Denied else ChatSendResult.Unavailable
      if (!isUsable) return ChatSendResult.Denied
      if (response == null) return ChatSendResult.Unavailable
      if (denied(response)) return ChatSendResult.Denied
      val fields = response.fields
      val outcomeName = fields["outcome"]
      // A send reply carries the ready fields plus messageId and sequence; both keys are present
      // even when their values are empty.
      val sendReply = success(response) && fields.keys == readyKeys + setOf("messageId", "sequence")
      // The ticket rebuilt from the reply must equal the caller's ticket, which ties the reply to
      // this operation.
      val matchesOriginal = sendReply && parseTicket(fields, original.peerId, original.textHash) == original
      if (!matchesOriginal) return ChatSendResult.Unavailable
      // Only an exact enum name is accepted; any unknown outcome string is rejected.
      val outcome = ChatProofOutcome.entries.firstOrNull { it.name == outcomeName }
        ?: return ChatSendResult.Unavailable
      val anchor = anchor(fields, before, after)
        ?: return ChatSendResult.Unavailable
      // A server time before the ticket's sentAtMs cannot belong to this operation.
      if (anchor.serverTimeMs < original.sentAtMs || anchor.bounds() == null) {
        return ChatSendResult.Unavailable
      }
      val messageId = fields.getValue("messageId")
      val sequenceText = fields.getValue("sequence")
      when (outcome) {
        ChatProofOutcome.SENT -> {
          // SENT needs a UUID message id, an integer sequence, and a server time strictly before
          // expiry: with expiresAtMs 5000, a server time of 5000 is rejected.
          if (!chatUuid(messageId) || chatInteger(sequenceText) == null ||
              anchor.serverTimeMs >= original.expiresAtMs) {
            return ChatSendResult.Unavailable
          }
        }
        else -> {
          // Unsent outcomes carry no message, and EXPIRED must agree with the server time.
          if (messageId.isNotEmpty() || sequenceText.isNotEmpty() ||
              (outcome == ChatProofOutcome.EXPIRED) !=
              (anchor.serverTimeMs >= original.expiresAtMs)) {
            return ChatSendResult.Unavailable
          }
        }
      }
      val proof = ChatProof(
        ticket = original,
        outcome = outcome,
        messageId = messageId.takeIf { it.isNotEmpty() },
        sequence = chatInteger(sequenceText),
        anchor = anchor,
      )
      return if (isUsable) ChatSendResult.Proof(proof) else ChatSendResult.Denied
    } catch (e: Exception) {
      return if (!isUsable) ChatSendResult.Denied else ChatSendResult.Unavailable
    }
  }

  fun load(peerId: String, after: Long? = null): ChatLoadResult {
    if (!isUsable) return ChatLoadResult.Denied
    if (!validPeer(peerId)) return ChatLoadResult.Unavailable
    // The cursor must be a positive integer below 2^53.
    if (after != null && after !in 1L..<(1L shl 53)) return ChatLoadResult.Unavailable
    try {
      val before = time.mark() ?: return ChatLoadResult.Unavailable
      val response = LocalSessionProtocol.get(
        session.transport, "/v1/private-messages",
        "peerId=$peerId${if (after == null) "" else "&after=$after"}", session.requestHeaders(),
      )
      val afterMark = time.mark() ?: return run {
        if (!isUsable) ChatLoadResult.Denied else ChatLoadResult.Unavailable
      }
      if (!isUsable) return ChatLoadResult.Denied
      if (response == null) return ChatLoadResult.Unavailable
      if (denied(response)) return ChatLoadResult.Denied
      val fields = response.fields
      if (!success(response) || fields["outcome"] != "MESSAGE_LIST" ||
          fields["principalId"] != principalId || fields["peerId"] != peerId ||
          !fields["count"].orEmpty().matches(Regex("[0-9]|10"))) {
        return ChatLoadResult.Unavailable
      }
      val count = fields.getValue("count").toInt()
      // The response must carry exactly the header fields plus one field set per message.
      val exactKeys = buildSet {
        addAll(listOf("v", "scope", "outcome", "principalId", "peerId", "count",
          "nextCursor", "serverTimeMs"))
        repeat(count) { index ->
          listOf("messageId", "sequence", "senderId", "text", "sentAtMs", "expiresAtMs")
            .forEach { add("$it$index") }
        }
      }
      if (fields.keys != exactKeys) return ChatLoadResult.Unavailable
      val anchor = anchor(fields, before, afterMark) ?: return ChatLoadResult.Unavailable
      val messages = ArrayList<ChatMessage>(count)
      // Sequences must rise strictly above the cursor: with after = 7, the sequences 8 and 9 pass,
      // but a 7 or a repeated 8 fails.
      var priorSequence = after ?: 0L
      // HashSet.add returns false for a repeated id, which rejects the whole page.
      val identifiers = HashSet<String>()
      repeat(count) { index ->
        val messageId = fields.getValue("messageId$index")
        val sequence = chatInteger(fields["sequence$index"])
          ?: return ChatLoadResult.Unavailable
        val senderId = fields.getValue("senderId$index")
        val text = fields.getValue("text$index")
        val sentAt = chatInteger(fields["sentAtMs$index"])
          ?: return ChatLoadResult.Unavailable
        val expiresAt = chatInteger(fields["expiresAtMs$index"])
          ?: return ChatLoadResult.Unavailable
        // The sender must be one of the two parties, the message must not be sent after the server
        // time, and its expiry must still pass payloadVisible.
        if (!chatUuid(messageId) || !identifiers.add(messageId) ||
            sequence <= priorSequence || senderId !in listOf(principalId, peerId) ||
            !validChatText(text) || !chatLifetime(sentAt, expiresAt) ||
            sentAt > anchor.serverTimeMs || !anchor.payloadVisible(expiresAt)) {
          return ChatLoadResult.Unavailable
        }
        messages += ChatMessage(messageId, sequence, senderId, text, sentAt, expiresAt)
        priorSequence = sequence
      }
      val next = fields.getValue("nextCursor")
      // A non-empty cursor must equal the last sequence on a non-empty page: sequences 8 and 9
      // require "9" or an empty cursor.
      if (next.isNotEmpty() &&
          (messages.isEmpty() || chatInteger(next) != priorSequence)) {
        return ChatLoadResult.Unavailable
      }
      if (anchor.bounds() == null) return ChatLoadResult.Unavailable
      return if (isUsable) ChatLoadResult.Page(
        ChatPage(
          principalId = principalId,
          peerId = peerId,
          messages = Collections.unmodifiableList(messages),
          nextCursor = chatInteger(next),
          anchor = anchor,
        ),
      ) else ChatLoadResult.Denied
    } catch (e: Exception) {
      return if (!isUsable) ChatLoadResult.Denied else ChatLoadResult.Unavailable
    }
  }

  // A principal cannot chat with itself.
  private fun validPeer(peer: String) = chatId(peer) && peer != principalId

  // A success reply must also set no cookies and carry version 1 in the LOCAL_TEST scope.
  private fun success(r: LocalSessionResponse) = r.status == 200 && r.setCookies.isEmpty() &&
    r.fields["v"] == "1" && r.fields["scope"] == "LOCAL_TEST"

  // The denied body must match this three-field map exactly; any other 403 is not counted as
  // Denied.
  private fun denied(r: LocalSessionResponse) = r.status == 403 && r.setCookies.isEmpty() &&
    r.fields == mapOf("v" to "1", "scope" to "LOCAL_TEST", "outcome" to "DENIED")

  private fun parseTicket(f: Map<String, String>, peer: String, hash: String): ChatTicket? {
    if (f["principalId"] != principalId || f["peerId"] != peer || f["textHash"] != hash) return null
    val sent = chatInteger(f["sentAtMs"]) ?: return null
    val expires = chatInteger(f["expiresAtMs"]) ?: return null
    return try {
      // A missing operationId returns null, and ChatTicket's own IllegalArgumentException is
      // turned into null as well.
      ChatTicket(principalId, peer, f["operationId"] ?: return null, hash, sent, expires)
    } catch (e: IllegalArgumentException) {
      null
    }
  }

  // Returns null when serverTimeMs is missing or not an integer, or when the clock state rejects
  // it against the two marks.
  private fun anchor(
    f: Map<String, String>,
    start: Long,
    end: Long,
  ) = chatInteger(f["serverTimeMs"])?.let { time.observe(it, start, end) }
}
