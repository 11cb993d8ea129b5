package local.meeting.nativecheck

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build

/**
 * The one outstanding request for a meeting foreground service, named by the token that start
 * returns. Granted is called once the service runs in the foreground for that token; rejected if it
 * cannot go to the foreground, or if the service ends while the request is still held (the system
 * stopped it). A stopped or superseded request reports nothing more. Main thread only.
 */
internal class MeetingForegroundRequests(
    private val service: Class<out Service>,
    private val channelId: String,
    private val title: String,
    private val icon: Int,
) {
    private class Request(val token: Long, val granted: () -> Unit, val rejected: () -> Unit) {
        var foreground = false
    }

    private var issued = 0L
    private var request: Request? = null

    val active: Boolean get() = request != null

    fun start(context: Context, granted: () -> Unit, rejected: () -> Unit): Long {
        val next = Request(++issued, granted, rejected)
        request = next
        val intent = Intent(context, service).putExtra(EXTRA_TOKEN, next.token)
        try {
            if (Build.VERSION.SDK_INT >= 26) context.startForegroundService(intent) else context.startService(intent)
        } catch (exception: Exception) {
            request = null
            throw exception
        }
        return next.token
    }

    fun stop(context: Context, token: Long) {
        if (request?.token != token) return
        request = null
        context.stopService(Intent(context, service))
    }

    /** The service's onStartCommand: [foreground] puts it in the foreground for the current request. */
    fun started(service: Service, intent: Intent?, startId: Int, foreground: (Notification) -> Unit): Int {
        val current = request
        if (current == null || intent?.getLongExtra(EXTRA_TOKEN, 0L) != current.token) {
            service.stopSelf(startId)
            return Service.START_NOT_STICKY
        }
        try {
            foreground(notification(service))
        } catch (_: Exception) {
            request = null
            service.stopSelf(startId)
            current.rejected()
            return Service.START_NOT_STICKY
        }
        current.foreground = true
        current.granted()
        return Service.START_NOT_STICKY
    }

    /** The service's onDestroy. */
    fun destroyed() {
        val current = request ?: return
        if (!current.foreground) return
        request = null
        current.rejected()
    }

    private fun notification(context: Context): Notification {
        val builder = if (Build.VERSION.SDK_INT >= 26) {
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
                ApiLevelCalls.newNotificationChannel(
                    channelId, title, NotificationManager.IMPORTANCE_LOW
                )
            )
            ApiLevelCalls.newNotificationBuilder(context, channelId)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(context)
        }
        return builder.setSmallIcon(icon).setContentTitle(title).setOngoing(true).build()
    }

    private companion object {
        const val EXTRA_TOKEN = "local.meeting.nativecheck.FOREGROUND_TOKEN"
    }
}
