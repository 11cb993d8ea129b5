/*
 * Loads the privacy policy from a properties file in the app's assets and shows it on a full
 * screen. readPrivacyPolicy parses the file and returns a policy marked configured only when every
 * field and every listed section has text. loadPrivacyPolicy turns any failure into the default,
 * unconfigured policy. The screen shows only a short notice for an unconfigured policy and the
 * full policy otherwise.
 */
package local.meeting.nativecheck

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.io.InputStream
import java.util.Properties

/** The privacy policy shipped in assets; configured only when every field and section is present. */
data class PrivacyPolicy(
    val configured: Boolean = false,
    val productName: String = "",
    val operator: String = "",
    val contact: String = "",
    val sourceUrl: String = "",
    val version: String = "",
    val effectiveDate: String = "",
    val sections: List<Section> = emptyList(),
) {
    data class Section(val id: String, val title: String, val body: String)
}

internal const val PRIVACY_POLICY_ASSET = "privacy_policy.properties"

/** Reads the policy asset; a missing, unreadable or incomplete file gives an unconfigured policy. */
fun loadPrivacyPolicy(context: Context): PrivacyPolicy = try {
    // use closes the asset stream whether parsing succeeds or fails.
    context.assets.open(PRIVACY_POLICY_ASSET).use(::readPrivacyPolicy)
} catch (_: Exception) {
    // A missing asset or a malformed file ends up here the same way as an incomplete one.
    PrivacyPolicy()
}

/**
 * A UTF-8 properties file: productName, operator, contact, sourceUrl, version, effectiveDate,
 * sections (ids joined by ','), and section.<id>.title / section.<id>.body for each id.
 */
internal fun readPrivacyPolicy(input: InputStream): PrivacyPolicy {
    // Properties.load on a raw stream would read ISO-8859-1, so the stream is wrapped in a UTF-8
    // reader to keep non-Latin text intact.
    val values = Properties().apply { load(input.reader(Charsets.UTF_8)) }
    // A missing key becomes an empty string, which the blank check below rejects.
    fun value(key: String) = values.getProperty(key).orEmpty().trim()
    // Blank ids are skipped. For example, "a, ,b" gives sections a and b, in file order.
    val sections = value("sections").split(',').map { it.trim() }.filter { it.isNotEmpty() }.map {
        PrivacyPolicy.Section(it, value("section.$it.title"), value("section.$it.body"))
    }
    // configured is set to true here only tentatively. The check below replaces the whole policy
    // with the default if anything is missing.
    val policy = PrivacyPolicy(
        true, value("productName"), value("operator"), value("contact"), value("sourceUrl"),
        value("version"), value("effectiveDate"), sections,
    )
    val fields = listOf(policy.productName, policy.operator, policy.contact, policy.sourceUrl, policy.version, policy.effectiveDate) +
        sections.flatMap { listOf(it.title, it.body) }
    // An empty sections list or any blank field or section text gives the unconfigured default.
    return if (sections.isEmpty() || fields.any { it.isBlank() }) PrivacyPolicy() else policy
}

@Composable
fun PrivacyPolicyScreen(policy: PrivacyPolicy, back: () -> Unit) {
    // System back calls the same callback as the header's back button.
    BackHandler(onBack = back)
    Column(Modifier.fillMaxSize().background(Ui.bg).windowInsetsPadding(WindowInsets.safeDrawing)) {
        UiHeader("隐私政策", back)
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(20.dp).testTag("privacy_policy_text"),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            if (!policy.configured) {
                Label("隐私政策暂未配置。", size = 16, lineHeight = 26)
                // An unconfigured policy shows only the notice. The rest of the column is skipped.
                return@Column
            }
            Label("${policy.productName}隐私政策", size = 22, lineHeight = 30, bold = true)
            Label(
                "版本：${policy.version}\n生效日期：${policy.effectiveDate}\n运营主体：${policy.operator}\n联系方式：${policy.contact}",
                size = 14, lineHeight = 22, color = Ui.sub,
            )
            policy.sections.forEach { section ->
                UiCard {
                    Label(section.title, size = 17, lineHeight = 26, bold = true)
                    Label(section.body, size = 15, lineHeight = 24)
                }
            }
            // The source address is shown as plain text.
            Label("政策原文：${policy.sourceUrl}", size = 13, lineHeight = 20, color = Ui.sub)
        }
    }
}
