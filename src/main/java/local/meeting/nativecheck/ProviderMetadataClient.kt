/*
 * Fetches and checks chat metadata from a local service and keeps a server-time anchor from each
 * accepted reply. Both `prepare` and `verifyHash` take a clock mark just before and just after a
 * network call. They then pass the server time and the two marks to `time.observe`, and store the
 * result in `anchor`, which `bounds` exposes as `ProviderBounds`. Each entry point checks
 * `usable()` both before and after its call, so the session must stay current, keep a live cookie
 * and have no process-wide `CookieHandler` for the whole call.
 */
package local.meeting.nativecheck

import java.net.CookieHandler
import meeting.tencent.chat.ProviderBounds
import meeting.tencent.chat.ProviderMetadata
import meeting.tencent.chat.ProviderMetadataVerifier
import meeting.tencent.chat.ProviderTrustedTime

internal class ProviderMetadataClient(
  private val session: LocalRequestSession,
  val peerId: String,
  private val current: () -> Boolean,
  clock: ChatMonotonicClock = ChatMonotonicClock { System.nanoTime() / 1_000_000L },
) : ProviderTrustedTime, ProviderMetadataVerifier {
  private val localClient = LocalPrivateChatClient(session, clock)
  private val time = ChatClockState(clock) { usable() }
  @Volatile private var anchor: ChatTimeObservation? = null

  val origin: String get() = localClient.serviceOrigin

  // Any exception thrown by these checks counts as not usable rather than reaching the caller.
  private fun usable(): Boolean = runCatching {
    current.invoke() && session.hasLiveCookie && CookieHandler.getDefault() == null
  }.getOrDefault(false)

  // Returns null until an accepted reply has set `anchor`, and whenever the client is not usable,
  // even after an anchor was stored.
  override fun bounds(): ProviderBounds? = if (usable()) anchor?.bounds()?.let { ProviderBounds(it.lowerMs, it.upperMs) } else null

  fun prepare(text: String): ChatTicket? {
    if (!usable() || !validChatText(text)) return null
    val start = time.mark() ?: return null
    // Only a `Ready` result yields a ticket; any other prepare result ends in null without
    // touching the anchor.
    val ready = localClient.prepare(peerId, exactChatTextHash(text)) as? ChatPrepareResult.Ready ?: return null
    val end = time.mark() ?: return null
    val observation = time.observe(ready.time.serverTimeMs, start, end) ?: return null
    // Checked again because the session may have changed while the request was in flight; the
    // anchor is replaced only once this passes.
    if (!usable() || observation.bounds() == null) return null
    anchor = observation
    return ready.ticket
  }

  override fun verify(signedMarker: String, exactText: String): ProviderMetadata? {
    if (!validChatText(exactText)) return null
    return verifyHash(signedMarker, exactChatTextHash(exactText))
  }

  fun verifyHash(marker: String, hash: String): ProviderMetadata? {
    // The marker must be 1 to 128 letters, digits, underscores or hyphens, and the hash must be
    // exactly 64 lowercase hex characters.
    if (!usable() || !Regex("[A-Za-z0-9_-]{1,128}").matches(marker) || !Regex("[0-9a-f]{64}").matches(hash)) return null
    return try {
      val start = time.mark() ?: return null
      val response = LocalSessionProtocol.exchange(
        session.transport,
        "/v1/private-messages/metadata",
        LocalSessionProtocol.form(linkedMapOf("peerId" to peerId, "operationId" to marker, "textHash" to hash)),
        session.requestHeaders(),
      ) ?: return null
      val end = time.mark() ?: return null
      val f = response.fields
      // The reply must carry exactly the `keys` set, set no cookies, be marked no-store and echo
      // back the marker and hash that were sent.
      if (
        !usable() ||
        response.status != 200 || response.setCookies.isNotEmpty() || response.cacheControl != "no-store" ||
        f.keys != keys || f["v"] != "1" ||
        f["scope"] != "LOCAL_TEST" ||
        f["metadataScope"] != "LOCAL_SIGNED_METADATA_ONLY" ||
        f["serviceConnection"] != "NOT_CONNECTED" || f["cloudRetention"] != "NOT_VERIFIED" ||
        f["outcome"] !in setOf("METADATA_VERIFIED", "METADATA_EXPIRED") ||
        f["operationId"] != marker || f["textHash"] != hash
      ) return null
      val principal = f.getValue("principalId")
      val peer = f.getValue("peerId")
      // The pair is accepted in either direction: this principal to `peerId`, or `peerId` to this
      // principal.
      if ((principal != session.principalId || peer != peerId) && (principal != peerId || peer != session.principalId)) return null
      val sent = number(f["sentAtMs"]) ?: return null
      val expires = number(f["expiresAtMs"]) ?: return null
      val server = number(f["serverTimeMs"]) ?: return null
      // sent plus seven days must still fit in 2^53 - 1
      if (sent > 9_007_198_649_940_991L || expires != sent + CHAT_LIFETIME_MS || server < sent || (f["outcome"] == "METADATA_EXPIRED") != (server >= expires)) return null
      val observation = time.observe(server, start, end) ?: return null
      if (!usable() || observation.bounds() == null) return null
      anchor = observation
      ProviderMetadata(principal, peer, marker, hash, sent, expires)
    } catch (_: Exception) {
      null
    }
  }

  companion object {
    private val keys = setOf("v", "scope", "outcome", "metadataScope", "serviceConnection", "cloudRetention", "principalId", "peerId", "operationId", "textHash", "sentAtMs", "expiresAtMs", "serverTimeMs")
    /**
     * Accepts only positive decimals with no leading zero and at most 16 digits, so "0" is
     * rejected. "9007199254740992" parses but is rejected for exceeding 2^53 - 1.
     */
    private fun number(value: String?): Long? = value
      ?.takeIf { it.matches(Regex("[1-9][0-9]{0,15}")) }
      ?.toLongOrNull()
      ?.takeIf { it <= 9_007_199_254_740_991L }
  }
}
