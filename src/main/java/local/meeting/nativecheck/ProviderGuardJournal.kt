package local.meeting.nativecheck

import java.io.File
import java.security.MessageDigest

/**
 * The protection records of product chat for one deployment, kept in [dir] (under
 * noBackupFilesDir, so Auto Backup never copies them). A provider send leaves its record here
 * first; until one exists, product chat is in its first test, which allows one message.
 */
internal class ProviderGuardJournal(val dir: File) {
    fun firstTest(): Boolean = dir.list()?.none { it.endsWith(RECORD) } ?: false

    companion object {
        const val RECORD = ".record"
    }
}

internal object ProductChatJournalBootstrap {
    /**
     * The journal of [deployment] in a folder of its own under [dir] (named by its endpoint and
     * sdkAppId, so journals of different deployments never mix), or null when that folder cannot
     * be made or written.
     */
    fun prepare(dir: File, deployment: MeetingClientDeployment): ProviderGuardJournal? = try {
        val key = MessageDigest.getInstance("SHA-256")
            .digest("${deployment.endpoint.origin}\n${deployment.sdkAppId}".toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it.toInt() and 255) }.take(32)
        val folder = File(File(dir, "product-chat"), key)
        if ((folder.isDirectory || folder.mkdirs()) && folder.canWrite()) ProviderGuardJournal(folder) else null
    } catch (_: Exception) {
        null
    }
}
