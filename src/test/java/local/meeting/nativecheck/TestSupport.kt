package local.meeting.nativecheck

import android.os.Looper
import local.meeting.stubserver.StubServer
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** A business session of the six-digit [account] on [server]. */
internal fun signedIn(server: StubServer, account: String) =
    (LocalRequestSession.signInAccount(server.origin, account) as SignInResult.Business).session

/** Runs the paused main looper until [condition] holds, so that worker results arrive; fails after about five seconds. */
internal fun waitFor(condition: () -> Boolean) {
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(10)
    }
    fail("condition not reached")
}
