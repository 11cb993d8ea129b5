// Meetings kept by the server stand-in, shared by the meeting, planning, invitation and text endpoints.
package local.meeting.stubserver

/** One meeting: its id, its number (what a user types to join), host and members (principal ids). */
class StubMeeting(
    val meetingId: String,
    val number: String,
    var title: String,
    var hostId: String,
    val members: MutableSet<String> = linkedSetOf(),
    var ended: Boolean = false,
)

/** Creates a meeting with a fresh id and a new nine-digit number; call with [StubServer.lock] held. */
fun StubServer.createMeeting(title: String, hostId: String): StubMeeting {
    var number: String
    do { number = (100_000_000 + (Math.random() * 900_000_000).toLong()).toString() } while (meetings.values.any { it.number == number })
    return StubMeeting("m" + token(8), number, title, hostId, linkedSetOf(hostId)).also { meetings[it.meetingId] = it }
}

fun StubServer.meetingByNumber(number: String): StubMeeting? = meetings.values.firstOrNull { it.number == number }
