/*
 * Checks ContactsViewModel, PendingRequestsViewModel and LocalContactsClient against a StubServer
 * whose seed gives alice nine extra contacts. Lookups report through the QuerySnapshot phases, and
 * find() waits until the phase leaves SEARCHING. Sends run as attempts whose phase moves from
 * PROCESSING to SENT, DENIED or UNKNOWN; an UNKNOWN attempt can be reconciled later under a new
 * login of the same principal. The client tests swap server routes to show that it reports answers
 * with out-of-order, stray or disagreeing fields as Unavailable.
 */
package local.meeting.nativecheck

import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.UUID
import local.meeting.stubserver.StubServer
import local.meeting.stubserver.ok
import local.meeting.stubserver.reply
import meeting.contacts.RequestAction
import meeting.contacts.search.QueryPhase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ContactsTest {
    // alice (100001) gets nine more contacts, twelve in all, so her list has a second page.
    private val server = StubServer(0, StubServer.defaultSeed().apply {
        // joinToString with an empty separator builds ";alice,m01;alice,m02" and so on up to
        // ";alice,m09", appended to the seeded contacts property.
        setProperty("contacts", getProperty("contacts") + (1..9).joinToString("") { ";alice,m0$it" })
    }).start()

    @After
    fun stop() = server.stop()

    private fun session(account: String) = signedIn(server, account)

    /**
     * Each call signs in again, so every model gets its own session.
     */
    private fun contacts(account: String = "100001") = ContactsViewModel().apply { attachAuthenticated(session(account)) }

    private fun ContactsViewModel.find(account: String) {
        beginAdd()
        editLookup(account)
        lookupAccount()
        // The lookup runs in the background; any phase other than SEARCHING, NOT_FOUND and FAILED
        // included, ends the wait.
        waitFor { snapshot.querySnapshot.phase != QueryPhase.SEARCHING }
    }

    @Test
    fun listsContactsTenToAPageAndOpensOnlyAListedPeer() {
        val model = contacts()
        model.showContacts()
        waitFor { model.snapshot.phase == ContactsPhase.READY }
        // Twelve contacts at ten per page: bob, carol, erin and m01 to m07 come first, and
        // nextCursor is the last id shown, m07.
        assertEquals(listOf("bob", "carol", "erin") + (1..7).map { "m0$it" }, model.snapshot.contactIds)
        assertEquals("m07", model.snapshot.nextCursor)
        model.nextPage()
        waitFor { model.snapshot.phase == ContactsPhase.READY }
        // The second page holds the remaining two contacts and has no cursor.
        assertEquals(listOf("m08", "m09"), model.snapshot.contactIds)
        assertNull(model.snapshot.nextCursor)
        val opened = mutableListOf<String>()
        // selectPeer opens only ids on the page now shown: bob was on the first page, so only m09
        // reaches the callback.
        model.selectPeer("bob", opened::add)
        model.selectPeer("m09", opened::add)
        assertEquals(listOf("m09"), opened)
    }

    @Test
    fun looksUpAnAccountAndSendsOneFriendRequest() {
        val bob = contacts("100002")
        bob.find("100005")
        // 100005 resolves to erin with relationship NONE and canRequest true, so a request is
        // allowed.
        assertEquals(ContactLookup("100005", "erin", "NONE", true), bob.snapshot.lookupResult)
        bob.sendLookup()
        // sendLookup enters PROCESSING at once, before the server answers.
        assertEquals(ContactAttemptPhase.PROCESSING, bob.snapshot.attempt?.phase)
        waitFor { bob.snapshot.attempt?.phase == ContactAttemptPhase.SENT }
        bob.resetTerminal()
        assertNull(bob.snapshot.attempt)
        // Now pending, erin can no longer be asked again; she sees the request as incoming.
        bob.find("100005")
        assertEquals("OUTGOING_PENDING", bob.snapshot.lookupResult?.relationship)
        bob.sendLookup()
        assertNull(bob.snapshot.attempt)
        val erin = contacts("100005")
        erin.find("100002")
        // From erin's side the same request is INCOMING_PENDING and canRequest is false.
        assertEquals(ContactLookup("100002", "bob", "INCOMING_PENDING", false), erin.snapshot.lookupResult)
    }

    @Test
    fun anUnknownAccountIsNotFoundAndAStaleLookupIsDropped() {
        val model = contacts()
        model.beginAdd()
        model.editLookup("100002")
        model.lookupAccount()
        // Editing while the lookup runs makes its answer stale; five digits are no account.
        model.editLookup("99999")
        // 99999 fails the six-digit check at once with INVALID and starts no lookup; the answer of
        // the 100002 lookup is stale after the edit and is dropped.
        model.lookupAccount()
        assertEquals(QueryPhase.INVALID, model.snapshot.querySnapshot.phase)
        model.editLookup("999999")
        model.lookupAccount()
        waitFor { model.snapshot.querySnapshot.phase != QueryPhase.SEARCHING }
        assertEquals(QueryPhase.NOT_FOUND, model.snapshot.querySnapshot.phase)
        // NOT_FOUND leaves no lookupResult, so sendLookup has nothing to send and no attempt
        // starts.
        assertNull(model.snapshot.lookupResult)
        model.sendLookup()
        assertNull(model.snapshot.attempt)
    }

    @Test
    fun aTypedRecipientIsCheckedAndAnUnknownOneIsDenied() {
        val model = contacts()
        model.beginAdd()
        model.editRecipient("no such id")
        model.send()
        // The typed id "no such id" is refused locally with recipientInvalid and no attempt;
        // "nobody" passes that check, goes to the server and ends DENIED.
        assertTrue(model.snapshot.recipientInvalid)
        assertNull(model.snapshot.attempt)
        model.editRecipient("nobody")
        model.send()
        waitFor { model.snapshot.attempt?.phase == ContactAttemptPhase.DENIED }
    }

    @Test
    fun reconcileFindsASendWhoseAnswerWasLost() {
        val first = session("100002")
        val model = ContactsViewModel().apply { attachAuthenticated(first) }
        model.beginAdd()
        model.editRecipient("erin")
        // Without a live cookie the send gets no answer and stays unknown.
        first.discardCookie()
        model.send()
        waitFor { model.snapshot.attempt?.phase == ContactAttemptPhase.UNKNOWN }
        // The operationId of the unresolved attempt is reused below to send the same request
        // directly.
        val operation = model.snapshot.attempt!!.operationId
        // The request reached the server after all, under a later login of the same principal.
        val again = session("100002")
        val stored = LocalContactsClient(again).send("erin", operation) as ContactSendResult.Proof
        // Sending again under the same operationId with a new session returns a Proof with outcome
        // SENT, so the operation is settled on the server.
        assertEquals(ContactSendOutcome.SENT, stored.proof.outcome)
        // Another principal may not attach while the attempt is unresolved; the same one may.
        assertFalse(model.canAttach(session("100001")))
        model.attachAuthenticated(again)
        // Re-attaching the same principal keeps the unresolved attempt as UNKNOWN rather than
        // dropping it.
        assertEquals(ContactAttemptPhase.UNKNOWN, model.snapshot.attempt?.phase)
        model.reconcile()
        // reconcile sets reconciling at once; the receipt found for erin and this operation then
        // turns the attempt SENT.
        assertTrue(model.snapshot.attempt!!.reconciling)
        waitFor { model.snapshot.attempt?.phase == ContactAttemptPhase.SENT }
        // The receipt the server now returns equals the proof from the direct send.
        assertEquals(stored, LocalContactsClient(again).receipt("erin", operation))
    }

    @Test
    fun aProofForAnotherOperationLeavesTheSendUnknown() {
        // Every operation POST answers SENT but names operationId "other"; a proof that does not
        // name the attempt's own operation leaves it UNKNOWN.
        server.routePrefix("POST", "/v1/contact-requests/operations/") { request ->
            ok("outcome" to "SENT", "senderId" to "alice", "recipientId" to request.f("recipientId"),
                "operationId" to "other", "requestId" to "r1")
        }
        val model = contacts()
        model.beginAdd()
        model.editRecipient("dave")
        model.send()
        waitFor { model.snapshot.attempt?.phase == ContactAttemptPhase.UNKNOWN }
    }

    @Test
    fun invitesAnAcceptedContactByAccountOnly() {
        val model = contacts()
        val invited = mutableListOf<String>()
        model.inviteAccount("100002", invited::add)
        // A searching status shows at once; 100002 then resolves to bob, bob reaches the callback,
        // the status clears and his display account is recorded.
        assertEquals("正在查找账号…", model.inviteAccountStatus)
        waitFor { invited.isNotEmpty() }
        assertEquals(listOf("bob"), invited)
        assertEquals("", model.inviteAccountStatus)
        assertEquals("100002", model.displayAccounts["bob"])
        // dave is no contact of alice.
        model.inviteAccount("100004", invited::add)
        // dave's account is not among alice's contacts, so the not-found status appears and
        // nothing more is invited.
        waitFor { model.inviteAccountStatus.startsWith("未找到已添加的联系人") }
        assertEquals(listOf("bob"), invited)
    }

    @Test
    fun resolvesDisplayAccountsWithTheOwnAccount() {
        val model = contacts()
        model.resolveDisplayAccounts(listOf("bob", "m01"))
        waitFor { model.displayAccounts.isNotEmpty() }
        // m01 has no account, so it keeps showing its id.
        assertEquals(mapOf("bob" to "100002", "alice" to "100001"), model.displayAccounts)
    }

    @Test
    fun thePendingGateBindsTheRequestModelWhoseAttemptsHaveNoEffect() {
        val requests = ProductionEntryWiring.createRequests()
        val pending = PendingRequestsViewModel(requests)
        // Before any session the choice changes nothing and the phase stays READY.
        requests.choose(RequestAction.ACCEPT)
        assertEquals(RequestPhase.READY, requests.snapshot.phase)
        var ready: Boolean? = null
        pending.attachAuthenticated(session("100001")) { ready = it }
        // The readiness callback has already run with true when attachAuthenticated returns, since
        // ready is checked right after.
        assertEquals(true, ready)
        assertTrue(requests.localHttpConnected)
        requests.choose(RequestAction.REJECT)
        // Once connected, a choice ends in NO_EFFECT while keeping REJECT as the action.
        assertEquals(RequestPhase.NO_EFFECT, requests.snapshot.phase)
        assertEquals(RequestAction.REJECT, requests.snapshot.action)
        // Suspending the session clears ready and disconnects the request model again.
        pending.suspendAuthenticatedSession()
        assertFalse(pending.ready)
        assertFalse(requests.localHttpConnected)
    }

    @Test
    fun theClientRefusesPagesOutOfOrderOrWithAStrayCursor() {
        val client = LocalContactsClient(session("100001"))
        fun page(cursor: String, vararg ids: String) = ok(
            "outcome" to "CONTACT_LIST", "principalId" to "alice", "count" to ids.size, "nextCursor" to cursor,
            *ids.mapIndexed { index, id -> "contactId$index" to id }.toTypedArray(),
        )
        // Refused because carol comes before bob, so the ids are out of order.
        var answer = page("", "carol", "bob")
        server.route("GET", "/v1/contacts") { answer }
        assertEquals(ContactsResult.Unavailable, client.load())
        // Refused because this two-id page carries a stray nextCursor.
        answer = page("carol", "bob", "carol")
        assertEquals(ContactsResult.Unavailable, client.load())
        answer = page("", "bob", "carol")
        // Refused because the page holds ids at or before the requested cursor carol.
        assertEquals(ContactsResult.Unavailable, client.load("carol"))
        // With no cursor asked and ids in order, the answer passes, and the empty nextCursor
        // becomes null.
        assertEquals(ContactsResult.Page(ContactsPage("alice", listOf("bob", "carol"), null)), client.load())
        answer = reply(403, "outcome" to "DENIED")
        // Only the exact DENIED body maps to Denied; the same body with an extra reason field is
        // Unavailable.
        assertEquals(ContactsResult.Denied, client.load())
        answer = reply(403, "outcome" to "DENIED", "reason" to "x")
        assertEquals(ContactsResult.Unavailable, client.load())
    }

    @Test
    fun theClientRefusesALookupWhoseFieldsDisagree() {
        val client = LocalContactsClient(session("100001"))
        var canRequest = "true"
        var echoed = "100004"
        server.route("POST", "/v1/contacts/lookup") {
            ok("outcome" to "FOUND", "principalId" to "alice", "account" to echoed, "targetId" to "dave",
                "relationship" to "ACCEPTED", "canRequest" to canRequest)
        }
        // Refused because canRequest true disagrees with the ACCEPTED relationship.
        assertEquals(ContactLookupResult.Unavailable, client.lookup("100004"))
        canRequest = "false"
        echoed = "100002"
        // Refused because the echoed account 100002 differs from the 100004 that was asked.
        assertEquals(ContactLookupResult.Unavailable, client.lookup("100004"))
        echoed = "100004"
        // Passes only when the account matches the request and canRequest is false for an ACCEPTED
        // contact.
        assertEquals(
            ContactLookupResult.Found(ContactLookup("100004", "dave", "ACCEPTED", false)),
            client.lookup("100004"),
        )
    }
}
