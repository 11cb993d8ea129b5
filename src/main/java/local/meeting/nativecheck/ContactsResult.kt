package local.meeting.nativecheck

/** One page of the accepted contacts; a null nextCursor means no further page. */
data class ContactsPage(
    val principalId: String,
    val contactIds: List<String>,
    val nextCursor: String?,
)

sealed class ContactsResult {
    data class Page(val page: ContactsPage) : ContactsResult()
    object Denied : ContactsResult()
    object Unavailable : ContactsResult()
}

/** The account found by a lookup; relationship is NONE, ACCEPTED, OUTGOING_PENDING or INCOMING_PENDING. */
data class ContactLookup(
    val account: String,
    val targetId: String,
    val relationship: String,
    val canRequest: Boolean,
)

sealed class ContactLookupResult {
    data class Found(val contact: ContactLookup) : ContactLookupResult()
    object NotFound : ContactLookupResult()
    object Unavailable : ContactLookupResult()
}

enum class ContactSendOutcome { SENT, DENIED }

/** The server's answer for one friend-request operation; requestId is set only when SENT. */
data class ContactSendProof(
    val senderId: String,
    val recipientId: String,
    val operationId: String,
    val requestId: String?,
    val outcome: ContactSendOutcome,
)

sealed class ContactSendResult {
    data class Proof(val proof: ContactSendProof) : ContactSendResult()
    object Denied : ContactSendResult()
    object Unavailable : ContactSendResult()
}
