/*
 * Holds one immutable meeting lease snapshot: identifiers, versions, expiry and renewal times,
 * session nonce, and microphone and screen-sharing permissions.
 */
package local.meeting.nativecheck

/**
 * As a data class, equality compares every field, so leases differing only in revision or nonce
 * are unequal.
 */
data class MeetingLease(
    val locator: String,
    val meetingId: String,
    val sdkAppId: Int,
    val roomId: Int,
    val mediaUserId: String,
    val leaseId: String,
    val leaseVersion: Long,
    val revision: Long,
    val leaseExpiresAtMillis: Long,
    val renewAfterMillis: Long,
    val authVersion: String,
    val sessionNonce: String,
    val mayUseMicrophone: Boolean,
    val mayShareScreen: Boolean,
)
