/*
 * Shows the app once consent is given. EnterpriseApp shows the welcome, session-expired or sign-in
 * screen until authentication reaches the BUSINESS phase, then hands everything to BusinessTabs.
 * BusinessTabs holds the selected tab and whether a chat is open. It gives the contacts model's
 * account map and invite callbacks to the whole tree through composition locals, and keeps the
 * invitation model aimed at the meeting the meeting model offers. The contacts and settings pages
 * keep their sub-page flags in remembered state and return early while a sub-page is shown. The
 * policy screen and the information sheet are drawn last in the outer Box, so they cover whichever
 * page is showing.
 */
package local.meeting.nativecheck

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import meeting.contacts.search.QueryPhase

/**
 * The whole app after consent: the welcome page and sign-in until a business session is
 * accepted, then the meetings, conversations, contacts and settings tabs.
 */
@Composable
internal fun EnterpriseApp(
    authentication: AuthenticationViewModel,
    pending: PendingRequestsViewModel,
    requests: RequestViewModel,
    contacts: ContactsViewModel,
    chat: PrivateChatViewModel,
    providerChat: ProviderPrivateChatViewModel,
    productChatEnabled: Boolean,
    meeting: MeetingViewModel,
    invitations: MeetingInvitationsViewModel,
    meetingText: MeetingTextViewModel,
    configuredEndpoint: String,
    policy: PrivacyPolicy,
    resetConsent: () -> Boolean,
    requestMicrophone: () -> Unit,
) {
    // Read once per composition; the phase test and the sign-in screen both use this same value.
    val auth = authentication.snapshot
    // Without a supplied deployment, sign-in goes to the diagnostic endpoint that ships as a setting.
    val diagnosticEndpoint = stringResource(R.string.diagnostic_endpoint)
    // Both flags are remembered outside the phase branch, so they survive the switch between
    // sign-in and the business tabs. The tabs reach policyOpen only through the openPolicy lambda
    // passed to BusinessTabs.
    var policyOpen by remember { mutableStateOf(false) }
    var information by remember { mutableStateOf<String?>(null) }
    Box(Modifier.fillMaxSize().background(Ui.bg)) {
        if (auth.phase != AuthenticationPhase.BUSINESS) {
            // Remembered inside the non-business branch, so it is dropped when the phase becomes
            // BUSINESS. A later return to sign-in starts again with false, which shows the welcome
            // or expired screen first.
            var login by remember { mutableStateOf(false) }
            when {
                // The expired screen wins only while login is false. Tapping through it sets
                // login, and the next composition shows the sign-in screen in its place.
                auth.sessionExpired && !login -> SessionExpiredScreen { login = true }
                // An empty configured endpoint falls back to the bundled diagnostic one. For
                // example, "" signs in against the resource value, while any non-empty setting is
                // used as it stands.
                login -> AuthenticationScreen(
                    auth,
                    onLogin = { authentication.login(configuredEndpoint.ifEmpty { diagnosticEndpoint }, it) },
                    onBack = { login = false },
                    onInformation = { information = it },
                    onPrivacy = { policyOpen = true },
                )
                else -> WelcomePage { login = true }
            }
        } else {
            // The trailing lambda is openPolicy. The settings page uses it to raise the same
            // policy overlay as the sign-in screen.
            BusinessTabs(
                authentication, pending, requests, contacts, chat, providerChat, productChatEnabled, meeting,
                invitations, meetingText, configuredEndpoint, resetConsent, requestMicrophone,
            ) { policyOpen = true }
        }
        // Placed after the phase branch inside the Box, so the policy screen is drawn over the
        // sign-in page or the tabs.
        if (policyOpen) PrivacyPolicyScreen(policy) { policyOpen = false }
        // Any non-null text raises the sheet. Both its close action and its button reset the text
        // to null, which removes the sheet.
        information?.let { text ->
            UiSheet("提示", onClose = { information = null }) {
                Label(text, Modifier.testTag("information_text"), 15, 22, Ui.sub)
                UiButton("知道了", "information_close") { information = null }
            }
        }
    }
}

@Composable
private fun WelcomePage(start: () -> Unit) {
    // safeDrawing insets keep the content clear of system bars and cutouts before the 24dp
    // padding. The column then centres the content both ways.
    Column(
        Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing).padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        UiIcon("video", Ui.blue, Modifier.size(72.dp))
        Label("企业会议", Modifier.padding(top = 20.dp).testTag("welcome_title"), 26, 34, bold = true)
        Label("会议、联系人与一对一聊天", Modifier.padding(top = 8.dp, bottom = 32.dp), 15, 22, Ui.sub)
        UiButton("登录", "welcome_login", onClick = start)
    }
}

/**
 * Declaration order is the order of the bottom bar. The lowercased names give test tags such as
 * tab_meetings.
 */
private enum class Tab(val title: String, val icon: String) {
    MEETINGS("会议", "video"), CHATS("会话", "chat"), CONTACTS("联系人", "person"), SETTINGS("设置", "settings")
}

@Composable
private fun BusinessTabs(
    authentication: AuthenticationViewModel,
    pending: PendingRequestsViewModel,
    requests: RequestViewModel,
    contacts: ContactsViewModel,
    chat: PrivateChatViewModel,
    providerChat: ProviderPrivateChatViewModel,
    productChatEnabled: Boolean,
    meeting: MeetingViewModel,
    invitations: MeetingInvitationsViewModel,
    meetingText: MeetingTextViewModel,
    configuredEndpoint: String,
    resetConsent: () -> Boolean,
    requestMicrophone: () -> Unit,
    openPolicy: () -> Unit,
) {
    // Starts on the meetings tab each time BusinessTabs enters composition.
    var tab by remember { mutableStateOf(Tab.MEETINGS) }
    // Independent of the selected tab. Leaving the chats tab keeps it true, so coming back shows
    // the open chat until ChatTab's close runs.
    var chatOpen by remember { mutableStateOf(false) }
    // Also passed to MeetingScreen and shown by ContactsTab, so all three use the same list.
    val contactIds = contacts.snapshot.contactIds
    // Every principal id on the screens is shown as its six-digit account where the server knows it.
    LaunchedEffect(contactIds) { contacts.resolveDisplayAccounts(contactIds) }
    // Invitations go into the meeting that the meeting model offers: the one joined or created last.
    // It is read under the meeting snapshot, so the selection follows the room as it is entered or left.
    val invitationMeeting = meeting.snapshot.let { meeting.invitationMeeting() }
    // Keyed on the offered meeting, so select runs again only when that value changes, not on
    // every recomposition.
    LaunchedEffect(invitationMeeting) { invitations.select(invitationMeeting) }
    // One forwarding lambda used by the composition local, the meeting screen and the contacts
    // rows alike, so every invite ends in invitations.send.
    val invite: (String) -> Unit = { peer -> invitations.send(peer) }
    // Everything below reads these locals. accountLabel reads displayAccounts, and an invite by
    // six-digit number is resolved by the contacts model before it is passed on to invite.
    CompositionLocalProvider(
        LocalInviteAccount provides { number -> contacts.inviteAccount(number, invite) },
        LocalInviteAccountStatus provides contacts.inviteAccountStatus,
        LocalDisplayAccounts provides contacts.displayAccounts,
    ) {
        // Decides, together with the tab, whether the bottom bar is drawn.
        val meetingHome = meeting.snapshot.phase == MeetingPhase.HOME
        Column(Modifier.fillMaxSize()) {
            Box(Modifier.weight(1f).fillMaxWidth()) {
                // Branch order matters: the open-chat case must be tested before the plain chats
                // case, or an open chat would never be shown.
                when {
                    tab == Tab.MEETINGS -> MeetingScreen(
                        model = meeting,
                        microphone = requestMicrophone,
                        logout = authentication::backToLogin,
                        invitations = invitations,
                        contactIds = contactIds,
                        refreshContacts = contacts::reload,
                        invite = invite,
                        contactsCanMore = contacts.snapshot.nextCursor != null,
                        contactsBusy = contacts.snapshot.phase == ContactsPhase.LOADING,
                        contactsFailed = contacts.snapshot.phase == ContactsPhase.FAILED,
                        moreContacts = contacts::nextPage,
                        text = meetingText,
                    )
                    // Closing resets only chatOpen. The tab stays on chats, so the conversation
                    // list appears next.
                    tab == Tab.CHATS && chatOpen -> ChatTab(productChatEnabled, chat, providerChat, invitations, authentication) {
                        chatOpen = false
                    }
                    // This list holds only the shared empty placeholder item.
                    tab == Tab.CHATS -> LazyColumn(Modifier.fillMaxSize().testTag("conversations")) {
                        item(content = EnterpriseAppParts.emptyConversations)
                    }
                    // Opening a chat picks the provider model when product chat is enabled, else
                    // the local one. It then sets chatOpen and switches to the chats tab, so the
                    // next composition lands on ChatTab.
                    tab == Tab.CONTACTS -> ContactsTab(contacts, pending, requests, invitations, invite) { peer ->
                        if (productChatEnabled) providerChat.open(peer) else chat.open(peer)
                        chatOpen = true
                        tab = Tab.CHATS
                    }
                    else -> SettingsPage(configuredEndpoint, resetConsent, authentication::backToLogin, openPolicy)
                }
            }
            // The room and the meeting's own pages take the whole screen.
            if (tab != Tab.MEETINGS || meetingHome) {
                Row(Modifier.fillMaxWidth().background(Ui.surface).heightIn(min = 60.dp)) {
                    // weight(1f) on each entry gives the four tabs equal widths across the bar.
                    Tab.entries.forEach { entry ->
                        val selected = entry == tab
                        Column(
                            Modifier.weight(1f).testTag("tab_${entry.name.lowercase()}")
                                .clickable(role = Role.Tab) {
                                    // Any tap selects the entry, including the one already
                                    // selected.
                                    tab = entry
                                    // Runs on every tap of the contacts tab, even when it is
                                    // already showing.
                                    if (entry == Tab.CONTACTS) contacts.showContacts()
                                }.padding(vertical = 8.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            // Icon and title take the blue tint only for the selected entry.
                            UiIcon(entry.icon, if (selected) Ui.blue else Ui.sub, Modifier.size(22.dp))
                            Label(entry.title, size = 12, lineHeight = 16, color = if (selected) Ui.blue else Ui.sub)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun ChatTab(
    productChatEnabled: Boolean,
    chat: PrivateChatViewModel,
    providerChat: ProviderPrivateChatViewModel,
    invitations: MeetingInvitationsViewModel,
    authentication: AuthenticationViewModel,
    close: () -> Unit,
) {
    // Shared by the system back key and the screen's back button. It sends back to whichever model
    // is active, then clears chatOpen through close.
    val back = {
        if (productChatEnabled) providerChat.back() else chat.back()
        close()
    }
    BackHandler(onBack = back)
    // Each callback below tests productChatEnabled again at call time, so every action goes to the
    // same model that supplies this snapshot.
    val snapshot = if (productChatEnabled) providerChat.snapshot else chat.snapshot
    PrivateChatScreen(
        snapshot,
        onBack = back,
        onLogout = authentication::backToLogin,
        onEdit = { if (productChatEnabled) providerChat.edit(it) else chat.edit(it) },
        onSend = { if (productChatEnabled) providerChat.send() else chat.send() },
        onQuery = { if (productChatEnabled) providerChat.query() else chat.query() },
        onCancel = { if (productChatEnabled) providerChat.cancel() else chat.cancel() },
        onReload = { if (productChatEnabled) providerChat.reload() else chat.reload() },
        onNext = { if (productChatEnabled) providerChat.next() else chat.next() },
        invitationSnapshot = invitations.snapshot,
        onInvite = { snapshot.peerId?.let(invitations::send) },
    )
}

@Composable
private fun ContactsTab(
    contacts: ContactsViewModel,
    pending: PendingRequestsViewModel,
    requests: RequestViewModel,
    invitations: MeetingInvitationsViewModel,
    invite: (String) -> Unit,
    openChat: (String) -> Unit,
) {
    // Page precedence is the requests screen, then the add page, then the contact list. Each of
    // the first two returns early.
    val snapshot = contacts.snapshot
    val context = LocalContext.current
    var requestsOpen by remember { mutableStateOf(false) }
    if (requestsOpen) {
        // The controls action runs only when the composition context is an Activity; with any
        // other context the tap does nothing.
        RequestScreen(
            requests.snapshot,
            { requests.choose(meeting.contacts.RequestAction.ACCEPT) },
            { requests.choose(meeting.contacts.RequestAction.REJECT) },
            requests::retry,
            { requestsOpen = false },
            { (context as? Activity)?.let { ClientEntryWiring.showControls(it, requests) } },
            requests.localHttpConnected,
            requests.connecting,
        )
        return
    }
    // Set through the model (the header button calls beginAdd), so the add page is chosen from the
    // contacts snapshot rather than from local state.
    if (snapshot.adding) {
        AddContactPage(contacts)
        return
    }
    Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing)) {
        UiHeader("联系人", action = {
            UiButton("添加", "contacts_add", secondary = true, modifier = Modifier.width(88.dp), textSize = 14) { contacts.beginAdd() }
        })
        Row(
            Modifier.fillMaxWidth().background(Ui.surface).testTag("contacts_requests")
                .clickable(role = Role.Button) { requestsOpen = true }.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            UiIcon("person_add", Ui.blue, Modifier.size(20.dp))
            // The title carries a syncing suffix until the pending-requests model reports ready.
            Label(
                if (pending.ready) "好友请求" else "好友请求（同步中）",
                Modifier.weight(1f).padding(start = 10.dp), 15, 22,
            )
            UiIcon("chevron_right", Ui.sub, Modifier.size(16.dp))
        }
        LazyColumn(Modifier.weight(1f).fillMaxWidth().padding(top = 8.dp)) {
            // Rows are keyed by peer id. LazyColumn needs distinct keys, so a duplicate id in
            // contactIds would fail here.
            items(snapshot.contactIds, key = { it }) { peer ->
                ContactRow(peer, { id -> contacts.selectPeer(id, openChat) }, invitations.snapshot, invite)
            }
            // The placeholder text follows the phase: loading and failed have their own text,
            // while IDLE and READY show the no-contacts text.
            if (snapshot.contactIds.isEmpty()) item {
                UiEmpty(
                    when (snapshot.phase) {
                        ContactsPhase.LOADING -> "正在加载联系人"
                        ContactsPhase.FAILED -> "联系人加载失败"
                        else -> "暂无联系人"
                    },
                    "添加联系人后即可一对一聊天或邀请入会。",
                    icon = "person",
                )
            }
        }
        Row(Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            UiButton("刷新", "contacts_reload", secondary = true, modifier = Modifier.weight(1f)) { contacts.reload() }
            // Disabled when nextCursor is null, which means there is no further page.
            UiButton(
                "下一页", "contacts_next", enabled = snapshot.nextCursor != null, secondary = true,
                modifier = Modifier.weight(1f),
            ) { contacts.nextPage() }
        }
    }
}

@Composable
private fun AddContactPage(contacts: ContactsViewModel) {
    val snapshot = contacts.snapshot
    // Holds the digits typed here. The model receives the same filtered value through editLookup
    // on each change.
    var account by remember { mutableStateOf("") }
    var focused by remember { mutableStateOf(false) }
    BackHandler { contacts.back() }
    Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing)) {
        UiHeader("添加联系人", back = contacts::back)
        Column(Modifier.padding(16.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Filtering traced: typing "12a3-456789" keeps the digits "123456789", and take(6)
            // leaves "123456". The field never holds more than six digits.
            BasicTextField(
                account,
                { value ->
                    account = value.filter(Char::isDigit).take(6)
                    contacts.editLookup(account)
                },
                Modifier.fillMaxWidth().testTag("contacts_lookup_account")
                    .nativeFieldSurface(focused, snapshot.attempt == null)
                    .padding(14.dp),
                textStyle = TextStyle(fontSize = 16.sp, color = Ui.ink),
                singleLine = true,
            )
            // The hint asks for a six-digit account number.
            Label("输入对方的 6 位数字账号", size = 12, lineHeight = 18, color = Ui.sub)
            // Enabled only at exactly six digits. lookupAccount takes no argument, so it relies on
            // the value already passed to editLookup.
            UiButton("查找", "contacts_lookup", enabled = account.length == 6) { contacts.lookupAccount() }
            // Each search phase maps to a status text. Other phases map to null, and then no label
            // is drawn.
            when (snapshot.querySnapshot.phase) {
                QueryPhase.SEARCHING -> "正在查找…"
                QueryPhase.NOT_FOUND -> "未找到该账号"
                QueryPhase.FAILED -> "查找失败，请再次点击查找重试"
                else -> null
            }?.let { Label(it, Modifier.testTag("contacts_lookup_status"), 13, 18, Ui.sub) }
            // The card appears only while the snapshot holds a lookup result. An unknown
            // relationship value falls to the not-yet-added text.
            snapshot.lookupResult?.let { found ->
                UiCard(Modifier.testTag("contacts_lookup_result")) {
                    Label(found.account, size = 16, lineHeight = 22, bold = true)
                    Label(
                        when (found.relationship) {
                            "ACCEPTED" -> "已是联系人"
                            "OUTGOING_PENDING" -> "已发送好友请求"
                            "INCOMING_PENDING" -> "对方已向你发送好友请求"
                            else -> "尚未添加"
                        },
                        size = 13, lineHeight = 18, color = Ui.sub,
                    )
                    // The send button needs both the server's canRequest and no attempt already in
                    // progress.
                    if (found.canRequest && snapshot.attempt == null) {
                        UiButton("发送好友请求", "contacts_send_lookup") { contacts.sendLookup() }
                    }
                }
            }
            // Attempt phases traced: PROCESSING shows text only. UNKNOWN offers a reconcile button
            // that is disabled while reconciling. SENT and DENIED offer a button that calls
            // resetTerminal.
            snapshot.attempt?.let { attempt ->
                val text = when (attempt.phase) {
                    ContactAttemptPhase.PROCESSING -> "正在发送好友请求…"
                    ContactAttemptPhase.SENT -> "好友请求已发送"
                    ContactAttemptPhase.DENIED -> "无法向该账号发送好友请求"
                    ContactAttemptPhase.UNKNOWN -> "发送结果待核实"
                }
                Label(text, Modifier.testTag("contacts_attempt"), 14, 20, Ui.ink)
                when (attempt.phase) {
                    ContactAttemptPhase.UNKNOWN ->
                        UiButton("核实请求", "contacts_reconcile", enabled = !attempt.reconciling) { contacts.reconcile() }
                    ContactAttemptPhase.SENT, ContactAttemptPhase.DENIED ->
                        UiButton("完成", "contacts_reset", secondary = true) { contacts.resetTerminal() }
                    else -> Unit
                }
            }
        }
    }
}

@Composable
private fun SettingsPage(
    configuredEndpoint: String,
    resetConsent: () -> Boolean,
    signOut: () -> Unit,
    openPolicy: () -> Unit,
) {
    // All three flags are local to this page, so they reset when the settings tab leaves
    // composition.
    var permissions by remember { mutableStateOf(false) }
    var thirdParty by remember { mutableStateOf(false) }
    var resetFailed by remember { mutableStateOf(false) }
    // The third-party list replaces the whole settings page until its back action clears the flag.
    if (thirdParty) {
        ThirdPartyInformationScreen { thirdParty = false }
        return
    }
    Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing)) {
        UiHeader("设置")
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            UiCard(content = EnterpriseAppParts.audioSettings)
            UiCard(Modifier.testTag("settings_permissions").clickable(role = Role.Button) { permissions = true }, content = EnterpriseAppParts.permissionsEntry)
            UiCard(content = EnterpriseAppParts.aboutValues)
            UiCard(content = EnterpriseAppParts.privacyContact)
            SettingsLink("隐私政策", "settings_privacy", openPolicy)
            SettingsLink("第三方信息共享清单", "settings_third_party") { thirdParty = true }
            // The service address row appears only when an endpoint is configured.
            if (configuredEndpoint.isNotEmpty()) UiCard { SettingsValue("服务地址", configuredEndpoint) }
            if (resetFailed) Label("撤回同意失败，请稍后再试。", Modifier.testTag("settings_reset_error"), 14, 20, Ui.red)
            // resetConsent reports success as true. Here false sets resetFailed and shows the
            // error label, and a later success clears it.
            UiButton("撤回隐私政策同意", "settings_reset_consent", secondary = true) { resetFailed = !resetConsent() }
            UiButton("退出登录", "settings_logout", danger = true, onClick = signOut)
        }
    }
    // Composed after the page column, so the permissions sheet overlays the settings content.
    if (permissions) {
        UiSheet("权限说明", onClose = { permissions = false }) {
            UiCard(content = EnterpriseAppParts.audioExplanation)
            UiCard(content = EnterpriseAppParts.permissionsExplanation)
        }
    }
}

@Composable
private fun SettingsLink(title: String, tag: String, open: () -> Unit) {
    // clickable comes before heightIn and padding, so the whole row of at least 56dp, padding
    // included, responds to taps.
    Row(
        Modifier.fillMaxWidth().background(Ui.surface).testTag(tag).clickable(role = Role.Button, onClick = open)
            .heightIn(min = 56.dp).padding(horizontal = 20.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Label(title, Modifier.weight(1f), 15, 22)
        UiIcon("chevron_right", Ui.sub, Modifier.size(16.dp))
    }
}

/** A settings row: the title with its value on the right and a detail line below. */
@Composable
internal fun SettingsAudioRow(title: String, value: String, detail: String) {
    // In the first row, weight(1f) on the title pushes the value to the right edge; the detail
    // line sits 2dp below.
    Column(Modifier.fillMaxWidth().padding(vertical = 10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Label(title, Modifier.weight(1f), 15, 22)
            Label(value, size = 14, lineHeight = 20, color = Ui.sub)
        }
        Spacer(Modifier.height(2.dp))
        Label(detail, size = 12, lineHeight = 18, color = Ui.sub)
    }
}

/** A label and its value on one row. */
@Composable
internal fun SettingsValue(label: String, value: String) {
    // The label takes the remaining width in the sub colour, so the value sits at the right edge;
    // the row is at least 44dp tall.
    Row(Modifier.fillMaxWidth().heightIn(min = 44.dp), verticalAlignment = Alignment.CenterVertically) {
        Label(label, Modifier.weight(1f), 15, 22, Ui.sub)
        Label(value, size = 15, lineHeight = 22)
    }
}
