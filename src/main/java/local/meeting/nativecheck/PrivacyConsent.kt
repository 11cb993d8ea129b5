/*
 * Derives a SHA-256 fingerprint from a configured privacy policy's text, so saved consent counts
 * only while that text is unchanged.
 */
package local.meeting.nativecheck

import java.nio.ByteBuffer
import java.security.MessageDigest

fun privacyConsentFingerprint(policy: PrivacyPolicy): String? {
    if (!policy.configured) return null
    val fields = listOf(
        policy.productName, policy.operator, policy.contact,
        policy.sourceUrl, policy.version, policy.effectiveDate,
    ) + policy.sections.flatMap { listOf(it.id, it.title, it.body) }
    // A blank or missing field anywhere, including inside a section, yields no fingerprint.
    if (fields.any { it.isNullOrBlank() }) return null
    val digest = MessageDigest.getInstance("SHA-256")
    // Each field is length-prefixed so different field splits cannot hash alike.
    fields.forEach { field ->
        val encoded = field!!.toByteArray(Charsets.UTF_8)
        digest.update(ByteBuffer.allocate(4).putInt(encoded.size).array())
        digest.update(encoded)
    }
    // Lowercase hex of the 32-byte digest, giving 64 characters.
    return digest.digest().joinToString(separator = "") { "%02x".format(it.toInt() and 0xFF) }
}

/**
 * Consent holds only if both fingerprints exist and their UTF-8 bytes match under
 * MessageDigest.isEqual.
 */
fun hasCurrentPrivacyConsent(policy: PrivacyPolicy, savedFingerprint: String?): Boolean {
    val current = privacyConsentFingerprint(policy) ?: return false
    return savedFingerprint != null &&
        MessageDigest.isEqual(current.toByteArray(Charsets.UTF_8),
            savedFingerprint.toByteArray(Charsets.UTF_8))
}
