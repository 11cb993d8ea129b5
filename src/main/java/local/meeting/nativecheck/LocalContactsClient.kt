/*
 * Wraps a session to look up an account, page through the contact list, and send or re-check a
 * contact request, reducing each server reply to a small result type. Every call first requires
 * `isUsable`, checks it again after the network round trip, and rejects replies that set cookies.
 * Any field, status or key set that is not exactly as expected becomes `Unavailable`, and a
 * strictly shaped 403 becomes `Denied`. `send` and `receipt` share `operation` and differ only in
 * using `exchange` or `get`; `parsePage` and `parseProof` check that the caller's own identifiers
 * are echoed back.
 */
package local.meeting.nativecheck

import java.net.CookieHandler
import java.net.URI

class LocalContactsClient(
    private val session: LocalRequestSession
) {
    /**
     * Captured once at construction, so `sameContext` compares the transport root as it was when
     * each client was built.
     */
    private val root: URI = session.transport.root

    /**
     * Construction throws `IllegalArgumentException` unless the principal id is 1 to 128
     * characters from letters, digits, `_` and `-`.
     */
    init {
        require(validId(session.principalId))
    }

    val principalId: String
        get() = session.principalId

    /**
     * Requires both a live session cookie and no process-wide `CookieHandler`. The other calls
     * re-test this after the request, so a session that dies mid-call reports `Denied` rather than
     * a result.
     */
    fun isUsable(): Boolean =
        session.hasLiveCookie && CookieHandler.getDefault() == null

    fun sameContext(other: LocalContactsClient): Boolean =
        principalId == other.principalId && root == other.root

    fun lookup(account: String): ContactLookupResult {
        if (!isUsable() || !LocalSessionProtocol.wellFormed(account)) {
            return ContactLookupResult.Unavailable
        }
        // Counts UTF-8 bytes, not characters, so an account of 100 two-byte characters (200 bytes)
        // is refused.
        val encoded = account.toByteArray(Charsets.UTF_8).size
        if (encoded !in 1..128 || account.contains('\u0000')) {
            return ContactLookupResult.Unavailable
        }
        return try {
            val response = LocalSessionProtocol.exchange(
                session.transport,
                "/v1/contacts/lookup",
                LocalSessionProtocol.form(mapOf("account" to account)),
                session.requestHeaders()
            ) ?: return ContactLookupResult.Unavailable
            val fields = response.fields
            // The reply must repeat this principal and the exact account string, carry `no-store`,
            // and set no cookies, before its outcome is considered.
            if (!isUsable() || response.status != 200 ||
                response.setCookies.isNotEmpty() ||
                response.cacheControl != "no-store" ||
                fields["v"] != "1" ||
                fields["scope"] != "LOCAL_TEST" ||
                fields["principalId"] != principalId ||
                fields["account"] != account
            ) {
                return ContactLookupResult.Unavailable
            }
            // `NOT_FOUND` is accepted only with exactly these five keys. A reply with extra keys
            // falls through to the `FOUND` checks and fails there.
            if (
                fields.keys == setOf("v", "scope", "outcome", "principalId", "account") &&
                fields["outcome"] == "NOT_FOUND"
            ) {
                return ContactLookupResult.NotFound
            }
            val targetId = fields["targetId"] ?: return ContactLookupResult.Unavailable
            val relationship = fields["relationship"] ?: return ContactLookupResult.Unavailable
            // `canRequest` must be the text "true" only when the relationship is `NONE`; for
            // example, `ACCEPTED` with "true" is rejected. The lookup may not resolve to the
            // principal itself.
            if (
                fields.keys != setOf(
                    "v",
                    "scope",
                    "outcome",
                    "principalId",
                    "account",
                    "targetId",
                    "relationship",
                    "canRequest"
                ) ||
                fields["outcome"] != "FOUND" ||
                !validId(targetId) ||
                targetId == principalId ||
                relationship !in listOf("NONE", "ACCEPTED", "OUTGOING_PENDING", "INCOMING_PENDING") ||
                fields["canRequest"] != (relationship == "NONE").toString()
            ) {
                return ContactLookupResult.Unavailable
            }
            ContactLookupResult.Found(
                ContactLookup(
                    account, targetId, relationship, relationship == "NONE"
                )
            )
        } catch (e: Exception) {
            // Every exception maps to `Unavailable`. Unlike `load` and `operation`, a lookup never
            // reports `Denied`.
            ContactLookupResult.Unavailable
        }
    }

    fun load(after: String? = null): ContactsResult {
        if (!isUsable()) return ContactsResult.Denied
        // Validated before use because the cursor is inserted into the query string without
        // encoding.
        if (after != null && !validId(after)) return ContactsResult.Unavailable
        return try {
            val response = LocalSessionProtocol.get(
                session.transport,
                "/v1/contacts",
                after?.let { "after=$it" },
                session.requestHeaders()
            )
            if (!isUsable()) return ContactsResult.Denied
            if (response == null) return ContactsResult.Unavailable
            when {
                // The denial shape is tested before the status, so a 403 with any other body
                // counts as `Unavailable`.
                denied(response) -> ContactsResult.Denied
                response.status != 200 || response.setCookies.isNotEmpty() ->
                    ContactsResult.Unavailable

                else -> {
                    val page = parsePage(response.fields, after) ?: return ContactsResult.Unavailable
                    // A page is returned only if the session is still usable after parsing.
                    if (!isUsable()) ContactsResult.Denied else ContactsResult.Page(page)
                }
            }
        } catch (e: Exception) {
            // Failures become `Denied` if the session has lapsed, otherwise `Unavailable`.
            if (!isUsable()) ContactsResult.Denied else ContactsResult.Unavailable
        }
    }

    fun send(recipientId: String, operationId: String): ContactSendResult =
        operation(recipientId, operationId, queryOnly = false)

    fun receipt(recipientId: String, operationId: String): ContactSendResult =
        operation(recipientId, operationId, queryOnly = true)

    private fun operation(
        recipientId: String,
        operationId: String,
        queryOnly: Boolean
    ): ContactSendResult {
        if (!isUsable()) return ContactSendResult.Denied
        if (!validId(recipientId) || !validId(operationId)) return ContactSendResult.Unavailable
        return try {
            val path = "/v1/contact-requests/operations/$operationId"
            // Both ids have already passed `validId`, so they contain only characters that can go
            // into a path or query without escaping.
            val query = "recipientId=$recipientId"
            val response = if (queryOnly) {
                LocalSessionProtocol.get(
                    session.transport, path, query, session.requestHeaders()
                )
            } else {
                // The query text is passed in the third argument of `exchange`, which is the
                // position where `lookup` passes its form body.
                LocalSessionProtocol.exchange(
                    session.transport, path, query, session.requestHeaders()
                )
            }
            if (!isUsable()) return ContactSendResult.Denied
            if (response == null) return ContactSendResult.Unavailable
            when {
                denied(response) -> ContactSendResult.Denied
                response.status != 200 || response.setCookies.isNotEmpty() ->
                    ContactSendResult.Unavailable

                else -> {
                    val proof = parseProof(response.fields, recipientId, operationId)
                        ?: return ContactSendResult.Unavailable
                    if (!isUsable()) ContactSendResult.Denied else ContactSendResult.Proof(proof)
                }
            }
        } catch (e: Exception) {
            if (!isUsable()) ContactSendResult.Denied else ContactSendResult.Unavailable
        }
    }

    /**
     * The 403 body must have exactly these three fields; any extra field makes this false.
     */
    private fun denied(response: LocalSessionResponse): Boolean =
        response.status == 403 && response.fields == mapOf(
            "v" to "1",
            "scope" to "LOCAL_TEST",
            "outcome" to "DENIED"
        )

    private fun parseProof(
        fields: Map<String, String>,
        recipientId: String,
        operationId: String
    ): ContactSendProof? {
        if (
            fields.keys != setOf(
                "v",
                "scope",
                "outcome",
                "senderId",
                "recipientId",
                "operationId",
                "requestId"
            ) ||
            fields["v"] != "1" ||
            fields["scope"] != "LOCAL_TEST" ||
            fields["senderId"] != principalId ||
            fields["recipientId"] != recipientId ||
            fields["operationId"] != operationId
        ) {
            return null
        }
        // The outcome text must equal an enum constant's name exactly, including case.
        val outcome = ContactSendOutcome.entries.firstOrNull {
            it.name == fields["outcome"]
        } ?: return null
        val requestId = fields["requestId"] ?: return null
        // A `SENT` outcome needs a valid request id. Every other outcome needs an empty one, which
        // is stored as null.
        if (outcome == ContactSendOutcome.SENT) {
            if (!validId(requestId)) return null
        } else if (requestId.isNotEmpty()) {
            return null
        }
        return ContactSendProof(
            principalId,
            recipientId,
            operationId,
            requestId.takeIf(String::isNotEmpty),
            outcome
        )
    }

    private fun parsePage(fields: Map<String, String>, after: String?): ContactsPage? {
        if (
            fields["v"] != "1" ||
            fields["scope"] != "LOCAL_TEST" ||
            fields["outcome"] != "CONTACT_LIST" ||
            fields["principalId"] != principalId
        ) {
            return null
        }
        val countText = fields["count"] ?: return null
        // Accepts only "0" through "9" or "10", so a page holds at most ten contacts and "010" is
        // rejected.
        if (!Regex("(?:[0-9]|10)").matches(countText)) return null
        val count = countText.toInt()
        // The expected key set is six fixed keys plus `contactId0` through `contactId{count-1}`.
        // For example, count 2 gives eight keys, and any extra or missing key fails the page.
        val keys = buildSet {
            addAll(listOf("v", "scope", "outcome", "principalId", "count", "nextCursor"))
            repeat(count) { add("contactId$it") }
        }
        if (fields.keys != keys) return null
        // Seeding with `after` means the first contact must sort strictly after the cursor. Later
        // ids must rise strictly by `String` comparison, so duplicates are rejected.
        var previous = after
        val contacts = ArrayList<String>(count)
        for (index in 0 until count) {
            val contactId = fields["contactId$index"] ?: return null
            if (
                !validId(contactId) ||
                contactId == principalId ||
                (previous != null && contactId <= previous)
            ) {
                return null
            }
            contacts += contactId
            previous = contactId
        }
        val nextCursor = fields["nextCursor"] ?: return null
        // An empty cursor marks the last page. A non-empty cursor requires a full page of 10 whose
        // last id equals the cursor. With count 0, `count != 10` short-circuits before `last()` is
        // reached.
        if (
            nextCursor.isNotEmpty() &&
            (!validId(nextCursor) || count != 10 || nextCursor != contacts.last())
        ) {
            return null
        }
        return ContactsPage(
            principalId,
            contacts.toList(),
            nextCursor.takeIf(String::isNotEmpty)
        )
    }

    private fun validId(value: String): Boolean =
        Regex("[A-Za-z0-9_-]{1,128}").matches(value)
}
