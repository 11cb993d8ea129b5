// Planning endpoints of the server stand-in.
package local.meeting.stubserver

fun StubServer.installPlanning() {
}
