/*
 * Checks the privacy policy loader, the consent fingerprint and the deployment bootstrap. The
 * app's own context supplies the shipped asset files. A wrapper context whose assets come from the
 * system resources behaves as if neither file exists. Policies and deployments are also parsed
 * from inline key=value text to check which inputs leave them unconfigured or without a profile.
 */
package local.meeting.nativecheck

import android.content.Context
import android.content.ContextWrapper
import android.content.res.AssetManager
import android.content.res.Resources
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The consent fingerprint's rules and the loading of the shipped policy and deployment. */
@RunWith(AndroidJUnit4::class)
class PrivacyDeploymentTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    // A context whose assets hold neither file.
    private val bare = object : ContextWrapper(context) {
        // System resources' assets hold none of the app's files, so loading through this context
        // finds neither file.
        override fun getAssets(): AssetManager = Resources.getSystem().assets
    }

    @Test fun fingerprintFollowsEveryFieldAndRefusesBlanks() {
        val policy = loadPrivacyPolicy(context)
        // The fingerprint is null for a policy that cannot be consented to, so the shipped policy
        // must yield one here.
        val saved = privacyConsentFingerprint(policy)!!
        assertTrue(hasCurrentPrivacyConsent(policy, saved))
        // Changes only the last section's body, showing that section bodies feed the fingerprint.
        val edited = policy.copy(sections = policy.sections.dropLast(1) + policy.sections.last().copy(body = "changed"))
        assertNotEquals(saved, privacyConsentFingerprint(edited))
        assertFalse(hasCurrentPrivacyConsent(edited, saved))
        // A blank version gives no fingerprint. A saved fingerprint then no longer counts as
        // consent for that policy either.
        assertNull(privacyConsentFingerprint(policy.copy(version = " ")))
        assertFalse(hasCurrentPrivacyConsent(policy.copy(version = " "), saved))
        assertNull(privacyConsentFingerprint(policy.copy(configured = false)))
    }

    @Test fun shippedPolicyLoadsAndAnIncompleteOrMissingOneIsUnconfigured() {
        val policy = loadPrivacyPolicy(context)
        assertTrue(policy.configured)
        assertEquals("企业会议", policy.productName)
        assertEquals("示例企业", policy.operator)
        assertEquals("contact@mail.example", policy.contact)
        assertTrue(policy.sections.size >= 3)
        // Names section a and gives its title but not its body, so the policy stays unconfigured.
        val incomplete = "productName=A\noperator=B\ncontact=C\nsourceUrl=D\nversion=1\neffectiveDate=2026-01-01\nsections=a\nsection.a.title=T\n"
        assertFalse(readPrivacyPolicy(incomplete.byteInputStream()).configured)
        // Adding the body is enough to configure it, so every named section needs both a title and
        // a body.
        assertTrue(readPrivacyPolicy((incomplete + "section.a.body=B\n").byteInputStream()).configured)
        // With no policy file at all, the result is an unconfigured policy rather than an
        // exception.
        assertFalse(loadPrivacyPolicy(bare).configured)
    }

    @Test fun shippedDeploymentPointsAtTheStandIn() {
        val resolution = MeetingDeploymentBootstrap.resolve(context)
        val profile = resolution.profile!!
        assertTrue(resolution.supplied)
        // The shipped endpoint is a loopback HTTP origin.
        assertEquals("http://127.0.0.1:18480", profile.endpoint.origin)
        assertTrue(profile.sdkAppId > 0)
        assertEquals(MeetingCapabilities(meetingMedia = true, creationEnabled = true, productChatEnabled = false), profile.capabilities)
    }

    @Test fun invalidDeploymentIsSuppliedWithoutProfileAndMissingIsNotSupplied() {
        // A complete deployment holds all five keys.
        val valid = "endpoint=http://127.0.0.1:1\nsdkAppId=7\nmeetingMedia=false\ncreationEnabled=true\nproductChatEnabled=true\n"
        assertTrue(MeetingDeploymentBootstrap.resolve(valid.byteInputStream()).profile!!.productChatEnabled)
        listOf(
            valid.replace("sdkAppId=7", "sdkAppId=0"),
            valid.replace("http://127.0.0.1:1", "http://meeting.example:1"),
            valid.replace("meetingMedia=false", "meetingMedia=yes"),
            valid.replace("productChatEnabled=true\n", ""),
        ).forEach {
            // A file that is present but invalid counts as supplied, yet yields no profile.
            assertEquals(MeetingDeploymentResolution(true, null), MeetingDeploymentBootstrap.resolve(it.byteInputStream()))
        }
        // No file at all is reported as not supplied, so a missing deployment is told apart from a
        // broken one.
        assertEquals(MeetingDeploymentResolution(false, null), MeetingDeploymentBootstrap.resolve(bare))
    }
}
