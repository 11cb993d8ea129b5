// Contacts endpoints of the server stand-in.
package local.meeting.stubserver

fun StubServer.installContacts() {
}
