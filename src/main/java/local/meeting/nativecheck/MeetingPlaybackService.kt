/*
 * Keeps the app running as a foreground media-playback service while meeting audio plays. The
 * companion's single MeetingForegroundRequests holds the service class, an id, a title and an
 * icon, and tracks callers' start and stop requests. The service passes onStartCommand and
 * onDestroy through to that shared object, so callers use start and stop rather than the service
 * directly.
 */
package local.meeting.nativecheck

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

/** Foreground service of type mediaPlayback, held while the meeting's audio plays in the room. */
class MeetingPlaybackService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * The requests object decides what to return and when to go foreground. When it does, it hands
     * this lambda the notification to show.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int =
        requests.started(this, intent, startId) { notification ->
            if (Build.VERSION.SDK_INT >= 29) {
                // From API 29 the call passes the mediaPlayback type through ApiLevelCalls. Older
                // releases use the two-argument startForeground, which takes no type.
                ApiLevelCalls.startPlaybackForeground(
                    this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
                )
            } else {
                startForeground(NOTIFICATION_ID, notification)
            }
        }

    override fun onDestroy() {
        // The notification is removed with the foreground state before the shared requests object
        // hears that the service is gone.
        ApiLevelCalls.stopPlaybackForeground(this, STOP_FOREGROUND_REMOVE)
        requests.destroyed()
        super.onDestroy()
    }

    companion object {
        private const val NOTIFICATION_ID = 8102
        private val requests = MeetingForegroundRequests(
            MeetingPlaybackService::class.java,
            "meeting_playback",
            "会议音频播放中",
            android.R.drawable.ic_lock_silent_mode_off,
        )

        /**
         * Pass the Long returned here to stop.
         */
        fun start(context: Context, granted: () -> Unit, rejected: () -> Unit): Long =
            requests.start(context, granted, rejected)

        fun stop(context: Context, token: Long) = requests.stop(context, token)
    }
}
