/*
 * Checks AuthenticationViewModel and LocalRequestSession against a StubServer that is started for
 * each test and stopped after it. The model factory stores each handed-over session in handed and
 * completes the handover with true, so a non-null handed means a sign-in reached the business
 * phase. The model's results land on the main looper, so await drains it between checks. Cases
 * cover sign-in and expiry, denial, an unreachable server, the required password change and the
 * display-account lookup.
 */
package local.meeting.nativecheck

import android.os.Looper
import androidx.test.ext.junit.runners.AndroidJUnit4
import local.meeting.stubserver.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket

/** Sign-in, denial, an unreachable server, expiry and the password change against the server stand-in. */
@RunWith(AndroidJUnit4::class)
class AuthenticationTest {
    private val server = StubServer().start()
    private var handed: LocalRequestSession? = null

    @After fun stop() = server.stop()

    /**
     * The first lambda receives the session and its completion callback; completing with true
     * accepts every handover.
     */
    private fun model(endpoint: ServiceEndpoint = ServiceEndpoint.diagnostic(server.origin)) =
        AuthenticationViewModel({ session, complete -> handed = session; complete(true) }, {}, endpoint, true)

    /**
     * Idles the main looper between checks so posted results get applied, sleeps 10 ms to let
     * background work run, and throws "timed out" after ten seconds.
     */
    private fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test fun accountSignsInAndExpiryEndsTheServerSession() {
        val auth = model()
        auth.login("", "100001")
        await { auth.snapshot.phase == AuthenticationPhase.BUSINESS }
        val session = handed!!
        assertEquals("alice", session.principalId)
        assertEquals(1, server.sessions.size)
        // invalidateBusiness changes the local state at once, with the expired flag and the LOGIN
        // phase, while the server session disappears later, hence the await on server.sessions.
        auth.invalidateBusiness(session)
        assertTrue(auth.snapshot.sessionExpired)
        assertEquals(AuthenticationPhase.LOGIN, auth.snapshot.phase)
        await { server.sessions.isEmpty() }
        assertFalse(session.hasLiveCookie)
    }

    @Test fun unknownAccountIsDenied() {
        val auth = model()
        auth.login("", "12345")
        // Not six digits: refused at once, without a request.
        assertEquals(AuthenticationSnapshot(error = AuthenticationError.DENIED), auth.snapshot)
        auth.login("", "999999")
        await { !auth.snapshot.busy }
        assertEquals(AuthenticationError.DENIED, auth.snapshot.error)
        assertNull(handed)
    }

    @Test fun silentServerIsUnavailable() {
        // Binding port 0 and closing the socket at once yields a port that was just free and that
        // nothing in the test listens on, so the login gets no answer and ends UNAVAILABLE.
        val port = ServerSocket(0).use { it.localPort }
        val auth = model(ServiceEndpoint.diagnostic("http://127.0.0.1:$port"))
        auth.login("", "100001")
        await { !auth.snapshot.busy }
        assertEquals(AuthenticationError.UNAVAILABLE, auth.snapshot.error)
    }

    @Test fun requiredPasswordChangeEndsInBusiness() {
        val auth = model()
        auth.login("", "100004", "Start-2026")
        await { auth.snapshot.phase == AuthenticationPhase.PASSWORD_CHANGE }
        auth.submit("Start-2026", "Fresh-2027", "Fresh-2027")
        await { auth.snapshot.phase == AuthenticationPhase.BUSINESS }
        assertEquals("dave", handed!!.principalId)
        // Both sign-ins go straight to the server: after the change the new password gives a
        // business session and the old one is denied.
        assertTrue(LocalRequestSession.signIn(server.origin, "100004", "Fresh-2027") is SignInResult.Business)
        assertTrue(LocalRequestSession.signIn(server.origin, "100004", "Start-2026") is SignInResult.Denied)
    }

    @Test fun displayAccountsMapKnownPrincipals() {
        val session = (LocalRequestSession.signInAccount(server.origin, "100002") as SignInResult.Business).session
        // Known principals map to their accounts and nobody is left out of the map; after logout
        // the client returns null, not an empty map.
        assertEquals(mapOf("alice" to "100001", "bob" to "100002"), DisplayAccountsClient(session).load(listOf("alice", "bob", "nobody")))
        session.logout()
        assertNull(DisplayAccountsClient(session).load(listOf("alice")))
    }
}
