package local.meeting.nativecheck

import meeting.contacts.search.QuerySnapshot

/** What the contacts screens show; the defaults are the state without a session. */
internal data class ContactsSnapshot(
    val principalId: String? = null,
    val loginAccount: String? = null,
    val attempt: ContactAttemptSnapshot? = null,
    val querySnapshot: QuerySnapshot = QuerySnapshot(),
    val lookupResult: ContactLookup? = null,
    val adding: Boolean = false,
    val recipient: String = "",
    val recipientInvalid: Boolean = false,
    val phase: ContactsPhase = ContactsPhase.IDLE,
    val contactIds: List<String> = emptyList(),
    val nextCursor: String? = null,
)

/** IDLE until the first load starts. */
internal enum class ContactsPhase { IDLE, LOADING, READY, FAILED }

/** The friend request being sent, as the screens show it. */
internal data class ContactAttemptSnapshot(
    val ownerId: String,
    val recipientId: String,
    val operationId: String,
    val phase: ContactAttemptPhase,
    val reconciling: Boolean,
)

internal enum class ContactAttemptPhase { PROCESSING, SENT, DENIED, UNKNOWN }
