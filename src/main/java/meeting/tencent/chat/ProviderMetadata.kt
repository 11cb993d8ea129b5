package meeting.tencent.chat

/** The trusted window of server time, in milliseconds: the server clock lies between lowerMs and upperMs. */
data class ProviderBounds(val lowerMs: Long, val upperMs: Long)

/**
 * The server's signed record of one provider message: who sent it to whom, under which marker
 * (the operationId of its send ticket), the hash of its exact text, and its seven-day lifetime.
 */
data class ProviderMetadata(
  val principalId: String,
  val peerId: String,
  val operationId: String,
  val textHash: String,
  val sentAtMs: Long,
  val expiresAtMs: Long,
)

/** Trusted server time for provider messages; null until an anchor exists or while unusable. */
interface ProviderTrustedTime {
  fun bounds(): ProviderBounds?
}

/** Checks a provider message's signed marker against its exact text; null when it does not verify. */
interface ProviderMetadataVerifier {
  fun verify(signedMarker: String, exactText: String): ProviderMetadata?
}

/** One provider message as the chat screen lists it, shown only with its verified metadata. */
data class ProviderChatMessage(
  val sdkId: String,
  val senderId: String,
  val exactText: String,
  val metadata: ProviderMetadata,
)
