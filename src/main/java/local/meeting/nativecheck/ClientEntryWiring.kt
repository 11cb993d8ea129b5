package local.meeting.nativecheck

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

/**
 * The entry's choice of meeting wiring. A supplied deployment gets the production wiring (real
 * meetings when its media is enabled, unconfigured otherwise); without one the diagnostic path
 * runs simulated meetings, whose grants only the simulated media object accepts, and the older
 * two-to-three person creation.
 */
object ClientEntryWiring {
    fun createMeeting(
        context: Context,
        deployment: MeetingClientDeployment?,
        supplied: Boolean,
    ): MeetingViewModel {
        if (supplied) return ProductionEntryWiring.createMeeting(context, deployment)
        return MeetingViewModel(
            provider = HttpMeetingProvider(),
            mediaFactory = { SimulatedMeetingMedia() },
            creationTransport = HttpMeetingCreationTransport(),
        )
    }

    /** Opens the system's settings page of this app (permissions and notifications). */
    fun showControls(activity: Activity, requests: RequestViewModel) {
        activity.startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null))
        )
    }
}
