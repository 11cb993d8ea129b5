package local.meeting.nativecheck

import android.content.Context
import java.io.FileNotFoundException
import java.io.InputStream
import java.util.Properties

/** What the deployment allows: real meetings through the media SDK, creation and planning, product chat. */
data class MeetingCapabilities(
    val meetingMedia: Boolean,
    val creationEnabled: Boolean,
    val productChatEnabled: Boolean,
)

/** The deployment setting: the service endpoint, the media SDK's app id and the capabilities. */
data class MeetingClientDeployment(
    val endpoint: ServiceEndpoint,
    val sdkAppId: Int,
    val capabilities: MeetingCapabilities,
) {
    val creationEnabled: Boolean get() = capabilities.creationEnabled
    val productChatEnabled: Boolean get() = capabilities.productChatEnabled
}

/** supplied: a deployment file was shipped; profile: its setting, or null when the file is invalid. */
data class MeetingDeploymentResolution(val supplied: Boolean, val profile: MeetingClientDeployment?)

object MeetingDeploymentBootstrap {
    const val ASSET = "deployment.properties"

    /** Reads the shipped asset; without it the app takes its diagnostic path (not supplied). */
    fun resolve(context: Context): MeetingDeploymentResolution {
        val input = try {
            context.assets.open(ASSET)
        } catch (_: FileNotFoundException) {
            return MeetingDeploymentResolution(false, null)
        } catch (_: Exception) {
            return MeetingDeploymentResolution(true, null)
        }
        return resolve(input)
    }

    /**
     * A properties file: endpoint (origin), sdkAppId (positive), and meetingMedia, creationEnabled,
     * productChatEnabled (true or false). Anything else makes it supplied but without a profile.
     */
    fun resolve(input: InputStream): MeetingDeploymentResolution = MeetingDeploymentResolution(true, try {
        val values = Properties().apply { input.use { load(it.reader(Charsets.UTF_8)) } }
        fun flag(key: String) = when (values.getProperty(key)?.trim()) {
            "true" -> true
            "false" -> false
            else -> throw IllegalArgumentException(key)
        }
        MeetingClientDeployment(
            ServiceEndpoint.configured(values.getProperty("endpoint").orEmpty().trim()),
            values.getProperty("sdkAppId").orEmpty().trim().toInt().also { require(it > 0) },
            MeetingCapabilities(flag("meetingMedia"), flag("creationEnabled"), flag("productChatEnabled")),
        )
    } catch (_: Exception) {
        null
    })
}
