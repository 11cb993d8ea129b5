package local.meeting.nativecheck

/**
 * The all-default value is the idle login screen every reset returns to.
 */
internal data class AuthenticationSnapshot(
    val phase: AuthenticationPhase = AuthenticationPhase.LOGIN,
    val busy: Boolean = false,
    val error: AuthenticationError? = null,
    val sessionExpired: Boolean = false,
)
