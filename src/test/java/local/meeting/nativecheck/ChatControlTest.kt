/*
 * Tests the chat controls, the provider-mode private chat, the provider metadata client and the
 * per-deployment journal, each against a StubServer started for the test. Everything a test opens
 * is registered in closing. attached() binds the controls straight to one session. signedIn()
 * routes them through AuthenticationViewModel instead: business acceptance calls attach, the
 * model's sign-out callback calls detach, and a revocation from the controls calls
 * invalidateBusiness. The ChatControlClient tests inject a monotonic clock so time moves only when
 * the test says.
 */
package local.meeting.nativecheck

import androidx.test.ext.junit.runners.AndroidJUnit4
import local.meeting.stubserver.StubServer
import local.meeting.stubserver.reply
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith

/** Chat controls, product chat in provider mode and provider metadata, against the server stand-in. */
@RunWith(AndroidJUnit4::class)
class ChatControlTest {
    @get:Rule val folder = TemporaryFolder()
    private val server = StubServer().start()
    private val closing = mutableListOf<() -> Unit>()

    @After fun stop() {
        // Closes in reverse order of registration, last opened first, and only then stops the
        // server.
        closing.reversed().forEach { it() }
        server.stop()
    }

    /**
     * Calls the package-level signedIn(server, account) helper, not the no-argument signedIn() of
     * this class.
     */
    private fun session(account: String) = signedIn(server, account)

    private fun controls(enabled: Boolean = true) =
        ChatControlViewModel(enabled = enabled, renewable = true).also { closing += it::close }

    /** Controls attached to a fresh session of [account]. */
    private fun attached(account: String = "100001"): Pair<ChatControlViewModel, LocalRequestSession> {
        val login = session(account)
        val model = controls()
        model.attach(login)
        // attach works in the background; a non-null owner marks that the authority answer has
        // arrived.
        waitFor { model.owner != null }
        return model to login
    }

    /** Sign-in through AuthenticationViewModel with the controls wired as MainActivity wires them. */
    private fun signedIn(): Pair<AuthenticationViewModel, ChatControlViewModel> {
        val model = controls()
        val authentication = AuthenticationViewModel({ _, complete -> complete(true) }, { model.detach() })
        closing += authentication::close
        // A DENIED answer from the controls reaches the auth model only through this listener; the
        // denial test depends on this wiring.
        model.revocationListener = authentication::invalidateBusiness
        authentication.setBusinessAcceptedListener(model::attach)
        authentication.login(server.origin, "100001")
        waitFor { model.owner != null }
        return authentication to model
    }

    @Test
    fun controlsAttachAtSignInAndRefreshKeepsTheOwner() {
        val (authentication, controls) = signedIn()
        assertEquals(AuthenticationPhase.BUSINESS, authentication.snapshot.phase)
        val owner = checkNotNull(controls.owner)
        assertEquals("alice", owner.principalId)
        // The owner carries alice, the principal of 100001, and the sdkAppId the server answered
        // with, 1 400 000 001.
        assertEquals(1_400_000_001, owner.sdkAppId)
        controls.refresh()
        // ticket() waits for the refresh on the same binding; the owner is still the same session.
        val ticket = checkNotNull(controls.ticket())
        // The same nonce and chat user id show the refresh renewed the existing binding; the
        // session expiry may stay the same or move later, never earlier.
        assertEquals(owner.sessionNonce, ticket.owner.sessionNonce)
        assertEquals(owner.selfChatUserId, ticket.owner.selfChatUserId)
        assertTrue(ticket.owner.sessionExpiresAtMillis >= owner.sessionExpiresAtMillis)
        waitFor { controls.owner != null && controls.failure == null }
    }

    @Test
    fun deniedAnswerInvalidatesTheBusinessSession() {
        val (authentication, controls) = signedIn()
        // The server ends the session (as a sign-out elsewhere would); the next refresh is DENIED.
        server.sessions.clear()
        controls.refresh()
        // The denial travels through revocationListener: the auth model marks the session expired
        // and returns to LOGIN, and the controls drop their owner, so ticket() gives null.
        waitFor { authentication.snapshot.sessionExpired }
        assertEquals(AuthenticationPhase.LOGIN, authentication.snapshot.phase)
        assertNull(controls.owner)
        assertNull(controls.ticket())
    }

    @Test
    fun productChatTakesATicketAndAPair() {
        val (controls, _) = attached()
        val first = checkNotNull(controls.ticket())
        // Each ticket() call issues a fresh userSig, so the two signatures differ.
        val second = checkNotNull(controls.ticket())
        val sig = checkNotNull(first.userSig)
        // The signature must use only the allowed characters and be 16 to 2048 long; the ticket's
        // lifetime is between 1 ms and one minute.
        assertTrue(sig.matches(Regex("[A-Za-z0-9*_-]{16,2048}")))
        assertNotEquals(sig, second.userSig)
        assertTrue(first.expiresAtMillis - first.issuedAtMillis in 1L..60_000L)

        val pair = checkNotNull(controls.pair("bob"))
        // The pair maps bob to a chat user id different from the own one and carries a pairToken
        // of 64 lowercase hex digits.
        assertEquals("bob", pair.mapping["peerId"])
        assertNotEquals(first.owner.selfChatUserId, pair.mapping["peerChatUserId"])
        val token = checkNotNull(pair.mapping["pairToken"])
        assertTrue(token.matches(Regex("[0-9a-f]{64}")))
        // Pairing again replaces the pair; the token of this session and peer stays.
        val again = checkNotNull(controls.pair("bob"))
        // isCurrent is answered per pair object, so a caller still holding the older pair sees it
        // as stale.
        assertFalse(pair.isCurrent())
        assertTrue(again.isCurrent())
        assertEquals(token, again.mapping["pairToken"])

        // Sign-out ends the login material.
        controls.detach()
        // detach clears userSig on a ticket already handed out and makes the last pair stale, so
        // old holders lose them too.
        assertNull(first.userSig)
        assertFalse(again.isCurrent())
        assertNull(controls.ticket())
    }

    @Test
    fun providerModeOpensNotConnected() {
        val (controls, login) = attached()
        // The deployment enables the third capability flag and keeps sdkAppId 1 400 000 001; the
        // journal is prepared under the temporary folder for it.
        val deployment = MeetingClientDeployment(
            ServiceEndpoint.configured(server.origin), 1_400_000_001, MeetingCapabilities(false, false, true),
        )
        val journal = checkNotNull(ProductChatJournalBootstrap.prepare(folder.root, deployment))
        val chat = ProviderPrivateChatViewModel(true, journal, controls, true).also { closing += it::close }
        assertTrue(chat.canAttach(login))
        chat.attachAuthenticated(login)
        chat.open("bob")
        // open switches to CONNECTING and sets loading before the background work ends, so both
        // are visible right after the call.
        assertEquals(ProviderConnection.CONNECTING, chat.connection)
        assertTrue(chat.snapshot.loading)
        waitFor { !chat.snapshot.loading }
        val snapshot = chat.snapshot
        assertEquals(ProviderConnection.NOT_CONNECTED, chat.connection)
        assertEquals("bob", snapshot.peerId)
        // loadFailed stays false because the controls did answer; the lack of a connection shows
        // only in NOT_CONNECTED and in providerReady.
        assertTrue(snapshot.providerMode && snapshot.providerFirstTest && snapshot.canReloadRecords)
        // The ticket and the pair came, but the IM cloud is not connected: nothing to send or read.
        assertFalse(snapshot.loadFailed || snapshot.providerReady || snapshot.providerSendingEnabled)
        assertEquals(emptyList<Any>(), snapshot.providerMessages)
        chat.edit("你好")
        chat.send()
        // Without a provider connection, send clears the draft and the phase stays READY rather
        // than turning into a failure.
        assertEquals("", chat.snapshot.draft)
        assertEquals(PrivateChatPhase.READY, chat.snapshot.phase)
        // "重试连接" asks the controls again.
        chat.reload()
        // reload starts loading again and, with no connection possible, ends again with
        // providerReady false.
        assertTrue(chat.snapshot.loading)
        waitFor { !chat.snapshot.loading }
        assertFalse(chat.snapshot.providerReady)
    }

    @Test
    fun providerModeWithoutControlsCannotConnect() {
        val login = session("100001")
        val chat = ProviderPrivateChatViewModel(true, null, controls(enabled = false), false).also { closing += it::close }
        // With disabled controls and no journal, providerFirstTest is false right after attach and
        // open ends in loadFailed.
        chat.attachAuthenticated(login)
        assertFalse(chat.snapshot.providerFirstTest)
        chat.open("bob")
        waitFor { !chat.snapshot.loading }
        assertTrue(chat.snapshot.loadFailed)
        assertFalse(chat.snapshot.providerReady)
        // A model built with false as its first argument refuses to attach even the session
        // accepted above.
        assertFalse(ProviderPrivateChatViewModel(false, null, controls(), false).also { closing += it::close }.canAttach(login))
    }

    @Test
    fun metadataVerifiesAMarkerFromEitherSide() {
        // The third argument is the current-check; the client built with { false } below gets null
        // from verify even for a valid marker.
        val alice = ProviderMetadataClient(session("100001"), "bob", { true })
        // No bounds exist before the first prepare, as trusted time has no anchor yet.
        assertNull(alice.bounds())
        val text = "明天十点开会"
        val ticket = checkNotNull(alice.prepare(text))
        val bounds = checkNotNull(alice.bounds())
        assertTrue(bounds.lowerMs <= bounds.upperMs)
        val metadata = checkNotNull(alice.verify(ticket.operationId, text))
        assertEquals("alice", metadata.principalId)
        assertEquals("bob", metadata.peerId)
        assertEquals(ticket.sentAtMs, metadata.sentAtMs)
        // expiresAtMs is sentAtMs plus 604 800 000 ms, which is 7 × 24 × 3 600 × 1 000, seven
        // days.
        assertEquals(ticket.sentAtMs + 604_800_000L, metadata.expiresAtMs)
        // The receiver checks the same marker against the text it got.
        val bob = ProviderMetadataClient(session("100002"), "alice", { true })
        assertEquals(metadata, bob.verify(ticket.operationId, text))
        // The same marker with a changed text fails, because the signed record holds the hash of
        // the exact text.
        assertNull(bob.verify(ticket.operationId, "明天九点开会"))
        // A third party, an unknown marker and a client no longer current get nothing.
        assertNull(ProviderMetadataClient(session("100003"), "alice", { true }).verify(ticket.operationId, text))
        assertNull(alice.verify("not-a-marker", text))
        assertNull(ProviderMetadataClient(session("100001"), "bob", { false }).verify(ticket.operationId, text))
    }

    @Test
    fun authorityLapsesAfterItsLifetimeAndOnABackwardClock() {
        val login = session("100001")
        var now = 1_000L
        // The clock starts at 1 000 ms and moves only through now, so the lifetime boundary can be
        // hit exactly.
        val client = ChatControlClient(login, enabled = true, monotonicNow = { now })
        assertTrue(client.attach())
        now += 9_999L
        // At 9 999 ms past attach the owner is still valid; at exactly 10 000 ms it is gone, so
        // the bound is exclusive.
        assertNotNull(client.owner())
        now += 1L
        // Ten seconds after the server time the authority has lapsed: no ticket, and refresh closes.
        assertNull(client.owner())
        assertNull(client.ticket())
        assertFalse(client.refresh())
        // A lapsed client cannot attach again, so a second client is built for the backward-clock
        // case.
        assertFalse(client.attach())

        val second = ChatControlClient(login, enabled = true, monotonicNow = { now })
        assertTrue(second.attach())
        // A backward step of even 1 ms voids the authority, and moving forward again does not
        // restore it; serverNow then reports Long.MAX_VALUE.
        now -= 1L
        assertNull(second.owner())
        now += 2L
        assertNull(second.owner())
        assertEquals(Long.MAX_VALUE, second.serverNow())
    }

    @Test
    fun failuresAreTold() {
        val login = session("100001")
        // The default client is not enabled, so attach returns false.
        assertFalse(ChatControlClient(login).attach())
        // The route replaces the authority endpoint for the rest of the test; a 503 carrying
        // NOT_CONFIGURED maps to the failure NOT_CONFIGURED.
        server.route("POST", "/v1/chat/authority") { reply(503, "outcome" to "NOT_CONFIGURED") }
        val unconfigured = ChatControlClient(login, enabled = true)
        assertFalse(unconfigured.attach())
        assertEquals(ChatControlFailure.NOT_CONFIGURED, unconfigured.failure)
        // Only the exact DENIED body is a denial; any other 403 is unavailable.
        server.route("POST", "/v1/chat/authority") { reply(403, "outcome" to "DENIED", "reason" to "x") }
        val other = ChatControlClient(login, enabled = true)
        assertFalse(other.attach())
        assertEquals(ChatControlFailure.UNAVAILABLE, other.failure)
        server.route("POST", "/v1/chat/authority") { reply(403, "outcome" to "DENIED") }
        val denied = ChatControlClient(login, enabled = true)
        assertFalse(denied.attach())
        assertEquals(ChatControlFailure.DENIED, denied.failure)
    }

    @Test
    fun refusedPairLeavesTheSessionAttached() {
        val client = ChatControlClient(session("100001"), enabled = true, renewable = true)
        assertTrue(client.attach())
        // Pairing with alice, the own principal, and with dave is refused with null, yet failure
        // stays null and the owner stays, so the session remains usable.
        assertNull(client.pair("alice"))
        assertNull(client.pair("dave"))
        assertNull(client.currentPair())
        assertNull(client.failure)
        assertNotNull(client.owner())
        assertNotNull(client.pair("carol"))
        // refresh keeps the carol pair current; close then clears it.
        assertTrue(client.refresh())
        assertEquals("carol", client.currentPair()?.mapping?.get("peerId"))
        client.close()
        assertNull(client.currentPair())
    }

    @Test
    fun journalIsPerDeploymentOrNull() {
        fun deployment(sdkAppId: Int) = MeetingClientDeployment(
            ServiceEndpoint.configured(server.origin), sdkAppId, MeetingCapabilities(false, false, true),
        )
        val first = checkNotNull(ProductChatJournalBootstrap.prepare(folder.root, deployment(1)))
        val again = checkNotNull(ProductChatJournalBootstrap.prepare(folder.root, deployment(1)))
        val other = checkNotNull(ProductChatJournalBootstrap.prepare(folder.root, deployment(2)))
        // The same sdkAppId reuses one directory and another id gets its own; firstTest is true on
        // the fresh journal, and a plain file as root gives null.
        assertEquals(first.dir, again.dir)
        assertNotEquals(first.dir, other.dir)
        assertTrue(first.firstTest())
        assertNull(ProductChatJournalBootstrap.prepare(folder.newFile("plain"), deployment(1)))
    }
}
