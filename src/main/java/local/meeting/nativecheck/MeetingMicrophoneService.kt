/*
 * Runs as the microphone-type foreground service while the meeting microphone is on. The companion
 * holds one MeetingForegroundRequests shared by the static start/stop calls and the running
 * instance. Callers receive granted or rejected and stop the service with the token that start
 * returned. onStartCommand and onDestroy forward to that same object.
 */
package local.meeting.nativecheck

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

/** Foreground service of type microphone, held while the meeting microphone is on. */
class MeetingMicrophoneService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * From API 30 the foreground call carries the microphone service type; older levels use plain
     * startForeground.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int =
        requests.started(this, intent, startId) { notification ->
            if (Build.VERSION.SDK_INT >= 30) {
                ApiLevelCalls.startMicrophoneForeground(
                    this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                )
            } else {
                startForeground(NOTIFICATION_ID, notification)
            }
        }

    override fun onDestroy() {
        // Leaves the foreground and removes the notification before destroyed(), which rejects a
        // request still held after it reached the foreground.
        ApiLevelCalls.stopMicrophoneForeground(this, STOP_FOREGROUND_REMOVE)
        requests.destroyed()
        super.onDestroy()
    }

    companion object {
        private const val NOTIFICATION_ID = 8101
        private val requests = MeetingForegroundRequests(
            MeetingMicrophoneService::class.java,
            "meeting_microphone",
            "会议麦克风使用中",
            android.R.drawable.ic_btn_speak_now,
        )

        /** True while a microphone request is held. */
        val hasActiveRequest: Boolean get() = requests.active

        fun start(context: Context, granted: () -> Unit, rejected: () -> Unit): Long =
            requests.start(context, granted, rejected)

        fun stop(context: Context, token: Long) = requests.stop(context, token)
    }
}
