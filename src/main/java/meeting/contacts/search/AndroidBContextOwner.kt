package meeting.contacts.search

/**
 * The receiving side ("B") of friend requests on this device: the principal that received
 * requests are answered as, bound while a business session is attached.
 */
class AndroidBContextOwner {
    @Volatile
    var principalId: String? = null
        private set

    fun bind(principalId: String?) {
        this.principalId = principalId
    }

    /** The received request [id]; null when [id] is no valid request id. */
    fun receivedRequest(id: String): ReceivedRequest? =
        id.takeIf { it.matches(Regex("[A-Za-z0-9_-]{1,128}")) }?.let(::ReceivedRequest)
}

/** A friend request that this device received, by its request id. */
class ReceivedRequest internal constructor(val requestId: String)
