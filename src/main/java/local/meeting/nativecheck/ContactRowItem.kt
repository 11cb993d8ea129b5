/*
 * Renders one contact row in a lazy list: an avatar, a label built from the peer id, and a fixed
 * caption, with an optional invitation entry underneath. Tapping the row passes the peer id to
 * onSelectPeer, while the invitation entry's action passes it to onInvite.
 */
package local.meeting.nativecheck

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

/**
 * Declared on LazyItemScope, so it can only be called from inside a lazy list item.
 */
@Composable
internal fun LazyItemScope.ContactRow(
    peerId: String,
    onSelectPeer: (String) -> Unit,
    invitationSnapshot: MeetingInvitationsSnapshot?,
    onInvite: (String) -> Unit,
) {
    // Clickable comes before heightIn and padding, so the whole padded row of at least 76dp takes
    // taps; the test tag includes peerId, so each row gets its own tag.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Ui.surface)
            .testTag("contacts_row_$peerId")
            .clickable(role = Role.Button) { onSelectPeer(peerId) }
            .heightIn(min = 76.dp)
            .padding(horizontal = 16.dp, vertical = 14.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            MeetingAvatar(size = 40, iconSize = 20)
            // weight(1f) gives the text column the width the 40dp avatar leaves over.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 14.dp),
            ) {
                Label(accountLabel(peerId), size = 16, lineHeight = 22)
                Label(
                    "\u5df2\u6dfb\u52a0",
                    modifier = Modifier.padding(top = 2.dp),
                    size = 12,
                    lineHeight = 18,
                    color = Ui.sub,
                )
            }
        }
        // Invitation entry only when a meeting with a title is selected
        invitationSnapshot?.takeIf { it.selectedTitle != null }?.let { snapshot ->
            InvitationEntry(
                snapshot = snapshot,
                peer = peerId,
                action = { onInvite(peerId) },
            )
        }
    }
}
