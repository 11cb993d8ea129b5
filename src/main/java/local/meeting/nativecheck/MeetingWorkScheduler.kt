package local.meeting.nativecheck

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Background queue of the meeting network work. Deadline work (lease renewals) runs on a lane of
 * its own, so it never waits behind lookups and lifecycle reads.
 */
internal class MeetingWorkScheduler {
    private val queue = lane("meeting-work")
    private val deadlines = lane("meeting-deadline")

    fun enqueue(deadline: Boolean = false, work: () -> Unit) {
        (if (deadline) deadlines else queue).execute {
            // A failing task must not stop the tasks behind it.
            try { work() } catch (_: Exception) {}
        }
    }

    private fun lane(name: String): ExecutorService = Executors.newSingleThreadExecutor { task ->
        Thread(task, name).apply { isDaemon = true }
    }
}
