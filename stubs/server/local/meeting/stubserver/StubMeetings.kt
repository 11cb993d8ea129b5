// Meetings kept by the server stand-in, shared by the meeting, planning, invitation and text endpoints.
// Stands in for the meeting server's meeting store: members, media identities, grants and leases.
package local.meeting.stubserver

/** The media app id that the stand-in's meetings use (the shipped deployment's sdkAppId). */
const val STUB_SDK_APP_ID = 1400000001

/** A media grant handed to one member: its media user, secrets and expiry. */
class StubGrant(val principalId: String, val mediaUserId: String, val userSig: String, val privateMapKey: String, val expiresAtMillis: Long)

/** A renewable lease of one member's grant; each renewal raises [leaseVersion] and moves [expiresAtMillis]. */
class StubLease(
    val leaseId: String,
    val principalId: String,
    val locator: String,
    val mediaUserId: String,
    val authVersion: String,
    val sessionNonce: String,
    val mayUseMicrophone: Boolean,
    val mayShareScreen: Boolean,
    var leaseVersion: Long,
    var expiresAtMillis: Long,
)

/**
 * One meeting: its id, the same as its nine-digit number (what a user types to join), host and members (principal ids).
 * [members] are the members (a member absent from [admission] is admitted; planning puts waiting
 * and rejected ones there too); a removed member moves to [removed] and may not come back.
 * [revision] rises with every change of the roster, phase, management or controls.
 * [startTime]/[endTime] 0/0 is an immediate meeting; a scheduled one starts at startTime.
 */
class StubMeeting(
    val meetingId: String,
    val number: String,
    var title: String,
    var hostId: String,
    val members: MutableSet<String> = linkedSetOf(),
    var ended: Boolean = false,
    val roomId: Int = 1,
) {
    val removed: MutableSet<String> = linkedSetOf()
    var revision: Long = 1L
    var startTime: Long = 0L
    var endTime: Long = 0L
    var waitingRoom: Boolean = false
    /** The host cancelled a scheduled meeting ([ended] stays for an ended one). */
    var cancelled: Boolean = false
    var locked: Boolean = false
    val cohosts: MutableSet<String> = linkedSetOf()
    /** principal -> "WAITING" | "REJECTED"; a member absent from this map is admitted. */
    val admission: MutableMap<String, String> = linkedMapOf()
    /** Members without microphone permission. */
    val microphoneDenied: MutableSet<String> = linkedSetOf()
    /** Members without screen-share permission. */
    val sharingDenied: MutableSet<String> = linkedSetOf()
    val handsRaised: MutableSet<String> = linkedSetOf()
    /** Media user id of each member that was granted media, by principal id. */
    val mediaUsers: MutableMap<String, String> = mutableMapOf()
    /** The latest grant of each member, by principal id. */
    val grants: MutableMap<String, StubGrant> = mutableMapOf()
    /** Live leases by lease id. */
    val leases: MutableMap<String, StubLease> = mutableMapOf()

    /** Ends the meeting and drops its grants and leases; call with [StubServer.lock] held. */
    fun end() {
        ended = true
        revision++
        grants.clear()
        leases.clear()
    }

    /** An admitted member of this meeting (not waiting, not rejected, not removed). */
    fun admitted(principalId: String): Boolean = principalId in members && admission[principalId] == null

    /** Removes an active member and revokes its grant and leases; call with [StubServer.lock] held. */
    fun remove(principalId: String) {
        members.remove(principalId)
        cohosts.remove(principalId)
        handsRaised.remove(principalId)
        removed.add(principalId)
        revision++
        grants.remove(principalId)
        leases.values.removeAll { it.principalId == principalId }
    }
}

/** Creates a meeting whose id is a new nine-digit number (what a user types to join); call with [StubServer.lock] held. */
fun StubServer.createMeeting(title: String, hostId: String): StubMeeting {
    var number: String
    do { number = (100_000_000 + (Math.random() * 900_000_000).toLong()).toString() } while (meetings.values.any { it.number == number })
    var room: Int
    do { room = 1 + (Math.random() * (Int.MAX_VALUE - 1)).toInt() } while (meetings.values.any { it.roomId == room })
    return StubMeeting(number, number, title, hostId, linkedSetOf(hostId), roomId = room).also { meetings[it.meetingId] = it }
}

fun StubServer.meetingByNumber(number: String): StubMeeting? = meetings.values.firstOrNull { it.number == number }
