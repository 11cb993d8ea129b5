package local.meeting.nativecheck

import meeting.tencent.chat.ProviderChatMessage

/**
 * The send state shown under the timeline. UNKNOWN holds an original whose outcome only a receipt
 * can settle; EXPIRED_PROOF is a receipt that says it expired; EXPIRED_LOCAL means content past its
 * lifetime was cleared on this device.
 */
enum class PrivateChatPhase { READY, PREPARING, PREPARE_FAILED, UNKNOWN, SENT, EXPIRED_PROOF, EXPIRED_LOCAL }

/** Why the protection record cannot be trusted: its directory cannot be checked, or the record cannot be read. */
enum class ChatHistoryFailure { NOT_VERIFIED, UNREADABLE }

/** What PrivateChatScreen shows, in local mode (PrivateChatViewModel) and in provider mode. */
data class PrivateChatSnapshot(
  val principalId: String? = null,
  val peerId: String? = null,
  val draft: String = "",
  val invalidInput: Boolean = false,
  val phase: PrivateChatPhase = PrivateChatPhase.READY,
  val originalId: String? = null,
  val recoveredOriginal: Boolean = false,
  val storageFailed: Boolean = false,
  val historyFailure: ChatHistoryFailure? = null,
  val messages: List<ChatMessage> = emptyList(),
  val nextCursor: Long? = null,
  val loading: Boolean = false,
  val loadFailed: Boolean = false,
  val recordsLoaded: Boolean = false,
  val canReloadRecords: Boolean = false,
  val busy: Boolean = false,
  val providerMode: Boolean = false,
  val providerReady: Boolean = false,
  val providerSendingEnabled: Boolean = false,
  val providerFirstTest: Boolean = false,
  val providerNewMessages: Boolean = false,
  val providerHasOlder: Boolean = false,
  val providerOlderPage: Boolean = false,
  val providerOriginalMatches: Boolean = false,
  val providerMessages: List<ProviderChatMessage> = emptyList(),
)
