package local.meeting.nativecheck

import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf

/** Principal id to six-digit account, from ContactsViewModel.displayAccounts (provided by the app shell). */
internal val LocalDisplayAccounts = compositionLocalOf<Map<String, String>> { emptyMap() }

/** Looks up a six-digit account and invites its accepted contact (ContactsViewModel.inviteAccount). */
internal val LocalInviteAccount = compositionLocalOf<(String) -> Unit> { {} }

/** The text about the last invite-by-account (ContactsViewModel.inviteAccountStatus); "" when none. */
internal val LocalInviteAccountStatus = compositionLocalOf { "" }

/** The text shown for a principal id: its six-digit account where known, else the id. */
@Composable
internal fun accountLabel(id: String): String = LocalDisplayAccounts.current[id] ?: id
