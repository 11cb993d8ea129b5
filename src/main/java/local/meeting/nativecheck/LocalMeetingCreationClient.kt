/*
 * Starts a meeting-creation operation or reconciles a previous one, and both paths share the same
 * reply validation in observe. Create posts the operation's fields, while reconcile fetches the
 * recorded state by operationId. Each call needs a valid operation owned by the session's
 * principal and a usable contacts client, checked again after the reply arrives. An exact
 * UNOBSERVED reply with noLateCommit "0" yields Unobserved. Otherwise the reply must echo the
 * whole operation with noLateCommit "1" and be a consistent CREATED or NOT_CREATED outcome, which
 * yields Terminal.
 */
package local.meeting.nativecheck

class LocalMeetingCreationClient(private val session: LocalRequestSession) {
    init {
        // Resolves the transport root eagerly.
        session.transport.root
    }

    fun create(operation: LocalMeetingCreationOperation): LocalMeetingCreationResult =
        observe(operation, create = true)

    fun reconcile(operation: LocalMeetingCreationOperation): LocalMeetingCreationResult =
        observe(operation, create = false)

    private fun observe(
        op: LocalMeetingCreationOperation,
        create: Boolean,
    ): LocalMeetingCreationResult {
        if (!op.isValid() || op.principalId != session.principalId ||
            !LocalContactsClient(session).isUsable()) return LocalMeetingCreationResult.Unavailable
        return try {
            val response = if (create) LocalSessionProtocol.exchange(
                session.transport,
                "/v1/meetings/create",
                LocalSessionProtocol.form(mapOf(
                    "operationId" to op.operationId, "title" to op.title,
                    "peer0" to op.peers[0], "peer1" to (op.peers.getOrNull(1) ?: ""))),
                session.requestHeaders(),
            ) else LocalSessionProtocol.get(
                session.transport,
                "/v1/meetings/creation",
                "operationId=${op.operationId}",
                session.requestHeaders(),
            )
            // Contacts usability is rechecked after the request, and the reply must be a 200
            // marked no-store that sets no cookies.
            if (!LocalContactsClient(session).isUsable() || response == null ||
                response.status != 200 || response.setCookies.isNotEmpty() ||
                response.cacheControl != "no-store")
                return LocalMeetingCreationResult.Unavailable
            val f = response.fields
            // Only this exact six-key shape counts as unobserved; a reply with any extra or
            // missing key falls through to the terminal checks.
            if (f.keys == setOf("v", "scope", "outcome", "principalId", "operationId", "noLateCommit") &&
                f["v"] == "1" && f["scope"] == "LOCAL_TEST" && f["outcome"] == "UNOBSERVED" &&
                f["principalId"] == op.principalId && f["operationId"] == op.operationId &&
                f["noLateCommit"] == "0") return LocalMeetingCreationResult.Unobserved
            // A terminal reply must carry exactly the keys set and echo the title, the peer count
            // and both peers. For example, peers ["a"] must come back as peerCount "1", peer0 "a"
            // and an empty peer1.
            if (f.keys != keys || f["v"] != "1" || f["scope"] != "LOCAL_TEST" ||
                f["principalId"] != op.principalId ||
                f["operationId"] != op.operationId || f["title"] != op.title ||
                f["peerCount"] != op.peers.size.toString() || f["peer0"] != op.peers[0] ||
                f["peer1"] != (op.peers.getOrNull(1) ?: "") || f["noLateCommit"] != "1")
                return LocalMeetingCreationResult.Unavailable
            val created = f["outcome"] == "CREATED"
            // The key check above guarantees both fields exist, so these defaults only satisfy
            // nullability.
            val meetingId = f["meetingId"] ?: ""; val locator = f["locator"] ?: ""
            // CREATED needs a well-formed meetingId with the locator equal to it, such as "m_1"
            // and "m_1". Any other outcome is valid only when it is NOT_CREATED with both fields
            // empty.
            val valid = if (created) {
                id.matches(meetingId) && locator == meetingId
            } else f["outcome"] == "NOT_CREATED" && meetingId.isEmpty() && locator.isEmpty()
            if (!valid) return LocalMeetingCreationResult.Unavailable
            LocalMeetingCreationResult.Terminal(
                op.principalId, op.operationId, op.title, op.peers, meetingId, locator,
                created)
        } catch (e: Exception) { LocalMeetingCreationResult.Unavailable }
    }

    companion object {
        private val id = Regex("[A-Za-z0-9_-]{1,128}")
        private val keys = setOf("v", "scope", "outcome", "principalId",
            "operationId", "title", "peerCount", "peer0", "peer1", "meetingId", "locator",
            "noLateCommit")
    }
}
