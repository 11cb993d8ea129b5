/*
 * Immutable screen state for authentication: the phase shown, whether a request is running, the
 * last error, and whether a business session expired.
 */
package local.meeting.nativecheck

internal data class AuthenticationSnapshot(
    val phase: AuthenticationPhase = AuthenticationPhase.LOGIN,
    val busy: Boolean = false,
    val error: AuthenticationError? = null,
    val sessionExpired: Boolean = false,
)

internal enum class AuthenticationPhase { LOGIN, PASSWORD_CHANGE, PASSWORD_UNKNOWN, BUSINESS }

internal enum class AuthenticationError { DENIED, UNAVAILABLE, RECOVERY_REQUIRED }
