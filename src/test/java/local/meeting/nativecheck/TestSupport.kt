package local.meeting.nativecheck

import android.app.Application
import android.app.Service
import android.content.Context
import android.os.Looper
import local.meeting.stubserver.StubServer
import androidx.compose.ui.test.junit4.ComposeTestRule
import org.junit.Assert.fail
import org.robolectric.Robolectric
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

/** Does the host's part for each service that the app started: Robolectric only records them. */
internal fun startRecordedServices(context: Context) {
    while (true) {
        val intent = shadowOf(context.applicationContext as Application).nextStartedService ?: break
        @Suppress("UNCHECKED_CAST")
        val service = Class.forName(intent.component!!.className) as Class<Service>
        Robolectric.buildService(service, intent).create().startCommand(0, 1)
    }
}

/** Waits on this rule until [condition] holds, letting worker results arrive and starting the services that the app started. */
internal fun ComposeTestRule.until(context: Context, condition: () -> Boolean) = waitUntil(10_000) {
    shadowOf(Looper.getMainLooper()).idle()
    startRecordedServices(context)
    condition()
}
