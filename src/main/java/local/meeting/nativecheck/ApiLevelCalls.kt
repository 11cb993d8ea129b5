/*
 * Each method here wraps one platform call that exists only from a given API level, and carries
 * @RequiresApi so lint makes callers check Build.VERSION.SDK_INT first. The levels run from 24 to
 * 29, with each service getting its own start/stop pair.
 */
package local.meeting.nativecheck

import android.app.Notification
import android.app.NotificationChannel
import android.content.Context
import android.view.WindowManager
import androidx.annotation.RequiresApi

// Holds the API-level-gated calls for notifications, the display cutout mode
// and foreground services.
internal object ApiLevelCalls {
    @RequiresApi(26)
    fun newNotificationBuilder(
        context: Context,
        channelId: String,
    ): Notification.Builder = Notification.Builder(context, channelId)

    @RequiresApi(26)
    fun newNotificationChannel(
        id: String,
        name: CharSequence,
        importance: Int,
    ): NotificationChannel = NotificationChannel(id, name, importance)

    @RequiresApi(28)
    fun setLayoutInDisplayCutoutMode(
        attributes: WindowManager.LayoutParams,
        mode: Int,
    ) {
        attributes.layoutInDisplayCutoutMode = mode
    }

    /**
     * The startForeground overload that takes a foreground service type exists only from API 29,
     * so callers on older levels need the two-argument form.
     */
    @RequiresApi(29)
    fun startMicrophoneForeground(
        service: MeetingMicrophoneService,
        id: Int,
        notification: Notification,
        type: Int,
    ) {
        service.startForeground(id, notification, type)
    }

    /**
     * stopForeground(Int) with flags was added in API 24; older levels only have the boolean
     * overload.
     */
    @RequiresApi(24)
    fun stopMicrophoneForeground(service: MeetingMicrophoneService, flags: Int) {
        service.stopForeground(flags)
    }

    @RequiresApi(29)
    fun startPlaybackForeground(
        service: MeetingPlaybackService,
        id: Int,
        notification: Notification,
        type: Int,
    ) {
        service.startForeground(id, notification, type)
    }

    @RequiresApi(24)
    fun stopPlaybackForeground(service: MeetingPlaybackService, flags: Int) {
        service.stopForeground(flags)
    }
}
