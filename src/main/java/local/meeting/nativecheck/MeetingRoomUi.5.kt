package local.meeting.nativecheck

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

// Sheet content of the meeting room: the account-invite field and its send button, the meeting
// card, the contacts list with its loading, error and empty states, and the invitation list.
@Composable
internal fun MeetingRoomSheetContent(
    snapshot: MeetingSnapshot,
    invitationViewModel: MeetingInvitationsViewModel?,
    loading: Boolean,
    loadError: Boolean,
    contacts: List<String>,
    hasMoreInvitations: Boolean,
    onLoadMoreInvitations: () -> Unit,
    onLoadContacts: () -> Unit,
    onInviteAccount: (String) -> Unit,
    sheetScope: ColumnScope,
) {
    with(sheetScope) {
        // Keyed on meetingId, so switching to another meeting drops any half-typed account and
        // starts empty.
        var accountInput by remember(snapshot.meetingId) { mutableStateOf("") }
        val inviteAccount = LocalInviteAccount.current
        val inviteAccountStatus = LocalInviteAccountStatus.current
        val accountInputText = "\u8f93\u5165\u597d\u53cb\u76846\u4f4d\u6570\u5b57\u8d26\u53f7"
        BasicTextField(
            value = accountInput,
            onValueChange = { value ->
                // Accept at most 6 ASCII digits.
                if (value.length <= 6 && value.all { it in '0'..'9' }) accountInput = value
            },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .background(Ui.surface)
                .padding(14.dp)
                .testTag("meeting_invite_account")
                .semantics { contentDescription = accountInputText },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
            decorationBox = { inner ->
                if (accountInput.isEmpty()) {
                    Label("\u8f93\u5165\u597d\u53cb\u7684 6 \u4f4d\u6570\u5b57\u8d26\u53f7", color = Ui.sub)
                }
                inner()
            },
        )
        // Enabled only with exactly 6 digits, since the filter caps input at 6, and only when a
        // view model exists and reports canSend. The status must also differ from this exact
        // string, so a change to the text set elsewhere must be mirrored here.
        val inviteButtonEnabled = accountInput.length == 6 &&
            invitationViewModel?.snapshot?.canSend == true &&
            inviteAccountStatus != "\u6b63\u5728\u67e5\u627e\u8d26\u53f7\u2026"
        // The lambda passes the current input before clearing it; the empty field then disables
        // the button until 6 digits are typed again.
        UiButton(
            text = "\u6309\u8d26\u53f7\u9080\u8bf7",
            testTag = "meeting_invite_account_send",
            enabled = inviteButtonEnabled,
            onClick = {
                inviteAccount(accountInput)
                accountInput = ""
            },
        )
        // A blank status takes no space; any other status is shown under the button.
        if (inviteAccountStatus.isNotBlank()) {
            Label(inviteAccountStatus, size = 13, lineHeight = 20, color = Ui.sub)
        }
        UiCard {
            Label(
                text = "\u9080\u8bf7\u52a0\u5165",
                modifier = Modifier
                    .clip(RoundedCornerShape(4.dp))
                    .background(Ui.tint)
                    .padding(horizontal = 8.dp, vertical = 2.dp),
                size = 11,
                lineHeight = 16,
                color = Ui.blue,
                weight = FontWeight.Medium,
            )
            // A blank title falls back to a fixed label, so the card never shows an empty heading.
            val title = snapshot.title.ifBlank { "\u4f1a\u8bae" }
            Label(
                text = title,
                modifier = Modifier.padding(top = 8.dp),
                size = 18,
                lineHeight = 25,
                weight = FontWeight.Medium,
            )
            Label(
                text = "\u4f1a\u8bae\u53f7\uff1a${snapshot.meetingId}",
                modifier = Modifier.padding(top = 6.dp),
                size = 13,
                lineHeight = 20,
                color = Ui.sub,
            )
        }

        Column(modifier = Modifier.fillMaxWidth()) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Label(
                    text = "\u5df2\u6709\u8054\u7cfb\u4eba",
                    modifier = Modifier.weight(1f),
                    size = 16,
                    lineHeight = 24,
                    weight = FontWeight.Medium,
                )
                // A 48 dp touch target around a 20 dp icon; refresh is ignored while a load is
                // running.
                Box(
                    modifier = Modifier
                        .size(48.dp)
                        .testTag("meeting_invitation_contacts")
                        .semantics { contentDescription = "\u5237\u65b0\u8054\u7cfb\u4eba" }
                        .clickable(
                            enabled = !loading,
                            role = Role.Button,
                            onClick = onLoadContacts,
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    StitchAsset(R.drawable.stitch_23_4, Modifier.size(20.dp), tint = Ui.sub)
                }
            }
            Label(
                text = "\u9010\u4e2a\u9080\u8bf7\u8054\u7cfb\u4eba\u52a0\u5165\u5f53\u524d\u4f1a\u8bae",
                size = 13,
                lineHeight = 20,
                color = Ui.sub,
            )
        }

        // Loading and error are independent flags, so both labels can show at once.
        if (loading) {
            Label("\u6b63\u5728\u52a0\u8f7d\u8054\u7cfb\u4eba\u2026", color = Ui.sub)
        }
        if (loadError) {
            Label(
                text = "\u8054\u7cfb\u4eba\u52a0\u8f7d\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5\u3002",
                color = Ui.red,
            )
        }
        // The empty state appears only when nothing is loading, nothing failed and the list is
        // empty, so it never contradicts the two labels above.
        if (!loading && !loadError && contacts.isEmpty()) {
            UiEmpty(
                title = "\u6682\u65e0\u8054\u7cfb\u4eba",
                detail = "\u6dfb\u52a0\u8054\u7cfb\u4eba\u540e\u5373\u53ef\u9080\u8bf7\u3002",
                testTag = "members",
            )
        }
        // The card shows whenever contacts exist, even during a reload or after an error, so the
        // last list stays visible.
        if (contacts.isNotEmpty()) {
            UiCard {
                // A divider goes before every row but the first: 3 contacts give 2 dividers.
                contacts.forEachIndexed { index, account ->
                    if (index > 0) Box(Modifier.fillMaxWidth().height(1.dp).background(Ui.line))
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .heightIn(min = 76.dp)
                            .padding(horizontal = 16.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        MeetingAvatar(
                            size = 40,
                            textSize = 20,
                            tint = Ui.tint,
                            imageRes = R.drawable.stitch_23_5,
                        )
                        Label(
                            text = accountLabel(account),
                            modifier = Modifier
                                .weight(1f)
                                .padding(horizontal = 12.dp),
                            size = 16,
                            lineHeight = 24,
                        )
                        // Without a view model the rows are listed with no invite button.
                        if (invitationViewModel != null) {
                            // A row can be invited only when sending is allowed and the contact
                            // list is neither loading nor failed.
                            val canInviteContact = invitationViewModel.snapshot.canSend &&
                                !loading &&
                                !loadError
                            // The test tag embeds the account, so tags are unique only while
                            // accounts in the list are distinct.
                            Box(
                                modifier = Modifier
                                    .size(48.dp)
                                    .testTag("invitation_send_$account")
                                    .clickable(
                                        enabled = canInviteContact,
                                        role = Role.Button,
                                        onClick = { onInviteAccount(account) },
                                    ),
                                contentAlignment = Alignment.Center,
                            ) {
                                // The fill colour tracks the same flag as the click handler, so
                                // the disabled look always matches the disabled state.
                                Box(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .height(36.dp)
                                        .clip(RoundedCornerShape(8.dp))
                                        .background(if (canInviteContact) Ui.blue else Color(0xFFA8C7FA)),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    Label(
                                        "\u9080\u8bf7",
                                        size = 14,
                                        lineHeight = 20,
                                        color = Color.White,
                                        weight = FontWeight.Medium,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
        invitationViewModel?.let {
            MeetingInvitationsContent(it)
        }
        // Shown whether or not a view model exists, and disabled by the contacts loading flag
        // rather than by an invitation-specific one.
        if (hasMoreInvitations) {
            UiButton(
                text = "\u52a0\u8f7d\u66f4\u591a",
                testTag = "meeting_invitation_more",
                enabled = !loading,
                secondary = true,
                onClick = onLoadMoreInvitations,
            )
        }
    }
}
