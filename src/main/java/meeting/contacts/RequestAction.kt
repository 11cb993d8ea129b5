package meeting.contacts

/** What the receiver does with a friend request. */
enum class RequestAction { ACCEPT, REJECT }

/** One try to apply [action] to the received request [requestId] as the receiver [principalId]. */
class RequestAttempt(
    val requestId: String,
    val action: RequestAction,
    val principalId: String,
)
