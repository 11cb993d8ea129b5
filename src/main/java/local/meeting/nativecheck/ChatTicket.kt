package local.meeting.nativecheck

import java.security.MessageDigest

/** A monotonic clock in milliseconds (for example System.nanoTime() / 1_000_000). */
fun interface ChatMonotonicClock {
  fun now(): Long
}

/** The trusted window of the server's current time: it lies in lowerMs..upperMs. */
data class ChatTimeBounds(val lowerMs: Long, val upperMs: Long)

/**
 * Monotonic marks gated by [usable]: a mark is null while the owner is unusable or the clock
 * fails, so no time can be trusted after the session lapses.
 */
class ChatClockState(private val clock: ChatMonotonicClock, private val usable: () -> Boolean) {
  fun mark(): Long? = try {
    if (usable()) clock.now() else null
  } catch (e: Exception) {
    null
  }

  /** The server answered [serverTimeMs] at some moment between the two marks. */
  fun observe(serverTimeMs: Long, startMark: Long, endMark: Long): ChatTimeObservation? =
    if (serverTimeMs > 0 && endMark >= startMark) ChatTimeObservation(this, serverTimeMs, startMark, endMark) else null
}

class ChatTimeObservation internal constructor(
  private val state: ChatClockState,
  val serverTimeMs: Long,
  private val startMark: Long,
  private val endMark: Long,
) {
  /**
   * The server time now: at least the answer plus the time since the request ended, at most the
   * answer plus the time since it started. Null while the clock is unusable or went backwards.
   */
  fun bounds(): ChatTimeBounds? {
    val now = state.mark() ?: return null
    if (now < endMark) return null
    return ChatTimeBounds(serverTimeMs + (now - endMark), serverTimeMs + (now - startMark))
  }

  /** Content stays visible only while even the latest possible server time is before its expiry. */
  fun payloadVisible(expiresAtMs: Long): Boolean = bounds()?.let { it.upperMs < expiresAtMs } == true
}

/** A server-issued permission to send one exact text (by its hash) from principal to peer. */
data class ChatTicket(
  val principalId: String,
  val peerId: String,
  val operationId: String,
  val textHash: String,
  val sentAtMs: Long,
  val expiresAtMs: Long,
) {
  init {
    require(chatId(principalId) && chatId(peerId) && principalId != peerId)
    require(chatId(operationId) && chatHash(textHash))
    require(chatLifetime(sentAtMs, expiresAtMs))
  }
}

/** The original of one send: its ticket and the exact text, as kept in the journal. */
data class ChatOperation(val ticket: ChatTicket, val exactText: String)

sealed interface ChatPrepareResult {
  data class Ready(val ticket: ChatTicket, val time: ChatTimeObservation) : ChatPrepareResult
  data object Denied : ChatPrepareResult
  data object Unavailable : ChatPrepareResult
}

enum class ChatProofOutcome { SENT, NOT_SENT, EXPIRED }

class ChatProof(
  val ticket: ChatTicket,
  val outcome: ChatProofOutcome,
  val messageId: String?,
  val sequence: Long?,
  val anchor: ChatTimeObservation,
)

sealed interface ChatSendResult {
  data class Proof(val proof: ChatProof) : ChatSendResult
  data object Denied : ChatSendResult
  data object Unavailable : ChatSendResult
}

data class ChatMessage(
  val messageId: String,
  val sequence: Long,
  val senderId: String,
  val exactText: String,
  val sentAtMs: Long,
  val expiresAtMs: Long,
)

class ChatPage(
  val principalId: String,
  val peerId: String,
  val messages: List<ChatMessage>,
  val nextCursor: Long?,
  val anchor: ChatTimeObservation,
)

sealed interface ChatLoadResult {
  data class Page(val page: ChatPage) : ChatLoadResult
  data object Denied : ChatLoadResult
  data object Unavailable : ChatLoadResult
}

/** Seven days: every message and ticket expires exactly this long after it was sent. */
const val CHAT_LIFETIME_MS = 604_800_000L
private const val MAX_CHAT_INTEGER = 9_007_199_254_740_991L

/** The keys of a CHAT_READY answer; a send or receipt answer adds messageId and sequence. */
val readyKeys: Set<String> = setOf(
  "v", "scope", "outcome", "principalId", "peerId", "operationId", "textHash", "sentAtMs",
  "expiresAtMs", "serverTimeMs",
)

fun chatId(value: String): Boolean = value.matches(Regex("[A-Za-z0-9_-]{1,128}"))

fun chatHash(value: String): Boolean = value.matches(Regex("[0-9a-f]{64}"))

fun chatUuid(value: String): Boolean =
  value.matches(Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"))

/** A canonical positive decimal up to 2^53 - 1; null for anything else, "" and null included. */
fun chatInteger(value: String?): Long? = value
  ?.takeIf { it.matches(Regex("[1-9][0-9]{0,15}")) }
  ?.toLongOrNull()
  ?.takeIf { it <= MAX_CHAT_INTEGER }

fun chatLifetime(sentAtMs: Long, expiresAtMs: Long): Boolean =
  sentAtMs in 1..(MAX_CHAT_INTEGER - CHAT_LIFETIME_MS) && expiresAtMs == sentAtMs + CHAT_LIFETIME_MS

/** Plain text that fits one request and one page: well-formed, not blank, no NUL, at most 1024 UTF-8 bytes. */
fun validChatText(text: String): Boolean = LocalSessionProtocol.wellFormed(text) && text.isNotBlank() &&
  text.none { it == Char(0) } && text.toByteArray(Charsets.UTF_8).size <= 1024

/** SHA-256 of the exact UTF-8 text, lowercase hex. */
fun exactChatTextHash(text: String): String = MessageDigest.getInstance("SHA-256")
  .digest(text.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it.toInt() and 255) }
