/*
 * Builds the request and meeting view models used in production from an optional deployment. A
 * real HTTP meeting provider is chosen only when the deployment enables meeting media. Creation
 * and planning transports are added only when creation is enabled. Media creation and the
 * background-microphone check are passed as functions, so they run only when the view model calls
 * them.
 */
package local.meeting.nativecheck

import android.content.Context
import meeting.contacts.RequestAttempt
import meeting.contacts.search.AndroidBContextOwner

object ProductionEntryWiring {
    fun createRequests(): RequestViewModel {
        // Every request attempt completes with no effect and the authenticated session starts suspended.
        val contacts = AndroidBContextOwner()
        // checkNotNull throws IllegalStateException if no request is found, so creation fails
        // instead of building a view model without one.
        val request = checkNotNull(contacts.receivedRequest("unbound-release-request"))
        return RequestViewModel(contacts, request, ::completeWithNoEffect).also { it.suspendAuthenticatedSession() }
    }

    /**
     * Ignores the attempt and calls complete synchronously, exactly once.
     */
    private fun completeWithNoEffect(
        attempt: RequestAttempt,
        complete: (RequestResult) -> Unit,
    ) = complete(RequestResult.DefinitiveNoEffect)

    fun createMeeting(context: Context, deployment: MeetingClientDeployment?): MeetingViewModel {
        // A null deployment, null capabilities, or a false or null meetingMedia all compare
        // unequal to true and fall through to UnconfiguredMeetingProvider.
        val provider = if (deployment?.capabilities?.meetingMedia == true) {
            RealHttpMeetingProvider(
                enabled = true,
                renewable = true,
                expectedSdkAppId = deployment.sdkAppId,
                expectedOrigin = deployment.endpoint.origin,
            )
        } else {
            UnconfiguredMeetingProvider
        }
        // Both transports use the same condition, so they are either both present or both null.
        val creationTransport = deployment?.takeIf { it.creationEnabled }?.let {
            HttpMeetingCreationTransport()
        }
        val planningTransport = deployment?.takeIf { it.creationEnabled }?.let {
            HttpMeetingPlanningTransport()
        }
        return MeetingViewModel(
            provider = provider,
            mediaFactory = { createMeetingMedia(context) },
            backgroundMicrophoneAvailable = ::hasActiveMicrophoneRequest,
            creationTransport = creationTransport,
            planningTransport = planningTransport,
        )
    }

    private fun createMeetingMedia(context: Context): MeetingMedia {
        // Passes the application context, so the media object does not keep the possibly
        // shorter-lived context it was given.
        return TrtcMeetingMedia(context.applicationContext)
    }

    private fun hasActiveMicrophoneRequest(): Boolean = MeetingMicrophoneService.hasActiveRequest
}
