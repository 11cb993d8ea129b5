/*
 * Sends meeting planning, listing, management, admission and controls requests over a
 * LocalRequestSession and turns the flat field maps in the replies into typed results. Every call
 * goes through request. It checks that the session is usable before and after the exchange. It
 * drops replies that set cookies, lack no-store caching, or fall outside version 1 and the
 * LOCAL_TEST scope. Each public method checks its inputs locally first and then parses the reply
 * strictly: the reply must hold exactly the expected keys, including indexed keys for rows, or the
 * result becomes null or Unavailable. Mutating calls send the revision taken from a previously
 * parsed state.
 */
package local.meeting.nativecheck

class MeetingPlanningClient(private val session: LocalRequestSession) {

    /**
     * Builds a fresh LocalContactsClient on the same session on every call. request calls this
     * twice, so a session that becomes unusable during the exchange still yields null.
     */
    private fun live() = LocalContactsClient(session).isUsable()

    // Only answers for this principal in the local test scope are accepted; INVALID and NO_ACCESS
    // replies pass through when the caller asks for them.
    private fun request(
        path: String,
        body: Map<String, String>? = null,
        query: String? = null,
        acceptInvalid: Boolean = false,
        acceptNoAccess: Boolean = false
    ): Map<String, String>? {
        // Any exception from the transport or from checking the reply is caught and turned into
        // null, so callers see it like any rejected reply.
        return try {
            if (!live()) return null
            // A null body selects a GET with the optional query string. A non-null body is
            // form-encoded and sent through exchange. A null response ends the call with null.
            val response = (if (body == null) LocalSessionProtocol.get(
                session.transport,
                path,
                query,
                session.requestHeaders()
            ) else LocalSessionProtocol.exchange(
                session.transport,
                path,
                LocalSessionProtocol.form(body),
                session.requestHeaders()
            )) ?: return null
            // Success needs status 200 and a principalId equal to the session's. Error replies
            // carry no principalId. They pass only when the caller opted in and the reply holds
            // exactly v, scope and outcome: 400 with INVALID, or 403 with NO_ACCESS. For example,
            // a 403 NO_ACCESS reply without acceptNoAccess becomes null.
            if (!live() || response.setCookies.isNotEmpty() || response.cacheControl != "no-store" ||
                response.fields["v"] != "1" || response.fields["scope"] != "LOCAL_TEST" ||
                ((response.status != 200 || response.fields["principalId"] != session.principalId) &&
                    !(acceptInvalid && response.status == 400 && response.fields.keys == setOf("v", "scope", "outcome") &&
                        response.fields["outcome"] == "INVALID") &&
                    !(acceptNoAccess && response.status == 403 && response.fields.keys == setOf("v", "scope", "outcome") &&
                        response.fields["outcome"] == "NO_ACCESS"))
            ) null else response.fields
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Posts the plan. A 400 INVALID reply becomes Invalid instead of Unavailable.
     */
    fun create(op: MeetingPlanOperation): MeetingPlanResult = receiptRequest(op, post = true)

    /**
     * Reads the receipt for the same operationId by GET. It shares all checks with create, but
     * INVALID replies are not accepted here.
     */
    fun receipt(op: MeetingPlanOperation): MeetingPlanResult = receiptRequest(op, post = false)

    private fun receiptRequest(op: MeetingPlanOperation, post: Boolean): MeetingPlanResult {
        // Operations that fail valid() or belong to another principal are refused before any
        // network traffic.
        if (!op.valid() || op.principalId != session.principalId) return MeetingPlanResult.Unavailable
        // Sorting makes the same peers in any order produce identical peer0 and peer1 values. Only
        // the first two sorted peers are sent, and a missing slot is sent as an empty string.
        val peers = op.peers.sorted()
        // linkedMapOf keeps field order for the form. The map also serves as the list of fields
        // the reply must echo back.
        val body = linkedMapOf(
            "operationId" to op.operationId,
            "title" to op.title,
            "peer0" to peers.getOrElse(0, { "" }),
            "peer1" to peers.getOrElse(1, { "" }),
            "startTime" to op.startTime.toString(),
            "endTime" to op.endTime.toString(),
            "waitingRoom" to bit(op.waitingRoom)
        )
        val response = if (post) request("/v1/meetings/plan", body, acceptInvalid = true)
        else request("/v1/meetings/plan-receipt", query = "operationId=${op.operationId}")
        if (response == null) return MeetingPlanResult.Unavailable
        if (post && response.keys == setOf("v", "scope", "outcome") &&
            response["outcome"] == "INVALID"
        ) return MeetingPlanResult.Invalid(op)
        // An UNOBSERVED reply must hold exactly base plus operationId and noLateCommit, with the
        // same operationId and noLateCommit "0".
        if (response.keys == base + setOf("operationId", "noLateCommit") &&
            response["outcome"] == "UNOBSERVED" && response["operationId"] == op.operationId &&
            response["noLateCommit"] == "0"
        ) return MeetingPlanResult.Unobserved
        // Every other reply must echo each body field verbatim, add meetingId, locator and
        // noLateCommit, and carry noLateCommit "1". A title that differs by one character gives
        // Unavailable.
        if (response.keys != base + body.keys + setOf("meetingId", "locator", "noLateCommit") ||
            body.any { response[it.key] != it.value } || response["noLateCommit"] != "1"
        ) return MeetingPlanResult.Unavailable
        return when {
            // NOT_PLANNED requires empty meetingId and locator. PLANNED requires a valid id and a
            // locator equal to it.
            response["outcome"] == "NOT_PLANNED" && response["meetingId"] == "" && response["locator"] == "" ->
                MeetingPlanResult.NotPlanned(op)
            response["outcome"] == "PLANNED" && id(response["meetingId"].orEmpty()) &&
                response["locator"] == response["meetingId"] -> MeetingPlanResult.Planned(op, response.getValue("meetingId"))
            else -> MeetingPlanResult.Unavailable
        }
    }

    fun plans(after: String): MeetingPlanPage? {
        // An empty cursor asks for the first page. Any other cursor must be a valid id.
        if (after.isNotEmpty() && !id(after)) return null
        val response = request("/v1/meetings/plans", query = "after=$after") ?: return null
        // number never returns a negative value, so count ends up between 0 and 10.
        val count = number(response["count"])?.takeIf { it <= 10 }?.toInt() ?: return null
        val next = response["nextCursor"] ?: return null
        if (next.isNotEmpty() && !id(next)) return null
        // Seven indexed keys are added per row so the final key-set equality rejects any extra
        // field. With count 2, the reply must have exactly 4 + 2 + 14 = 20 keys.
        val expected = (base + setOf("count", "nextCursor")).toMutableSet()
        val rows = mutableListOf<MeetingPlanRow>()
        repeat(count) { index ->
            expected += listOf(
                "meetingId$index", "title$index", "startTime$index", "endTime$index",
                "status$index", "waitingRoom$index", "revision$index"
            )
            // repeat is inline, so each return null here leaves plans itself, not just the current
            // row.
            val meetingId = response["meetingId$index"] ?: return null
            val name = response["title$index"] ?: return null
            val start = number(response["startTime$index"]) ?: return null
            val end = number(response["endTime$index"]) ?: return null
            val revision = number(response["revision$index"])?.takeIf { it > 0L } ?: return null
            if (!id(meetingId) || !title(name) || !times(start, end) ||
                response["status$index"] !in statuses || response["waitingRoom$index"] !in bits
            ) return null
            rows += MeetingPlanRow(
                meetingId, name, start, end, response.getValue("status$index"),
                response["waitingRoom$index"] == "1", revision
            )
        }
        // The reply must also list no meetingId twice. A non-empty nextCursor needs at least one
        // row and must equal the last row's meetingId.
        if (response.keys != expected || response["outcome"] != "MEETING_PLANS" ||
            rows.map { it.meetingId }.distinct().size != count ||
            next.isNotEmpty() && (count == 0 || next != rows.last().meetingId)
        ) return null
        return MeetingPlanPage(rows.toList(), next)
    }

    fun management(meetingId: String): MeetingManagement? {
        if (!id(meetingId)) return null
        return parseManagement(
            request("/v1/meetings/management", query = "meetingId=$meetingId"),
            meetingId
        )
    }

    /**
     * Only the six listed actions are sent. The state must belong to this session and have a
     * positive revision.
     */
    fun manage(state: MeetingManagement, action: String, targetId: String): MeetingManagement? {
        if (state.principalId != session.principalId || !id(state.meetingId) || state.revision <= 0L ||
            action !in setOf("ADMIT", "REJECT", "SET_COHOST", "REVOKE_COHOST", "TRANSFER_HOST", "CANCEL")
        ) return null
        val targeted = action != "CANCEL"
        // CANCEL must have an empty targetId. Every other action needs a valid id.
        if (targeted && !id(targetId) || !targeted && targetId.isNotEmpty()) return null
        return parseManagement(
            request(
                "/v1/meetings/manage", mapOf(
                    "meetingId" to state.meetingId,
                    "revision" to state.revision.toString(),
                    "action" to action,
                    "targetId" to targetId
                )
            ),
            state.meetingId
        )
    }

    private fun parseManagement(response: Map<String, String>?, meetingId: String): MeetingManagement? {
        if (response == null) return null
        // memberCount must lie in 1..128. Zero members or more than 128 rejects the whole reply.
        val count = number(response["memberCount"])?.takeIf { it in 1..128 }?.toInt() ?: return null
        val revision = number(response["revision"])?.takeIf { it > 0L } ?: return null
        val start = number(response["startTime"]) ?: return null
        val end = number(response["endTime"]) ?: return null
        val subject = response["title"] ?: return null
        val host = response["hostId"] ?: return null
        if (response["outcome"] != "MEETING_MANAGEMENT" || response["meetingId"] != meetingId ||
            !title(subject) || !times(start, end) || !id(host) || response["status"] !in statuses ||
            response["waitingRoom"] !in bits
        ) return null
        val expected = (base + setOf(
            "meetingId", "title", "revision", "startTime", "endTime",
            "waitingRoom", "status", "hostId", "memberCount"
        )).toMutableSet()
        // map is inline, so a missing or invalid member field returns null from parseManagement.
        val members = (0 until count).map { index ->
            expected += listOf("principal$index", "role$index", "admission$index")
            val principal = response["principal$index"] ?: return null
            val role = response["role$index"] ?: return null
            val admission = response["admission$index"] ?: return null
            if (!id(principal) || role !in setOf("HOST", "COHOST", "MEMBER") ||
                admission !in setOf("ADMITTED", "WAITING", "REJECTED")
            ) return null
            MeetingManagedMember(principal, role, admission)
        }
        val principals = members.map { it.principalId }
        val hosts = members.filter { it.role == "HOST" }
        // The caller must be among the members. Exactly one HOST must exist, its id must equal
        // hostId, and it must be ADMITTED. The short-circuit matters: if there is not exactly one
        // HOST, the principal check already fails, so hosts.single() is never reached.
        if (response.keys != expected || principals.distinct().size != count ||
            session.principalId !in principals || hosts.singleOrNull()?.principalId != host ||
            hosts.single().admission != "ADMITTED"
        ) return null
        // The principal is taken from the session. The reply's principalId was already matched to
        // it in request.
        return MeetingManagement(
            session.principalId, meetingId, subject, revision, start, end,
            response["waitingRoom"] == "1", response.getValue("status"), host, members.toList()
        )
    }

    fun admission(meetingId: String): MeetingAdmission? {
        if (!id(meetingId)) return null
        // Posts the meetingId. A 403 NO_ACCESS reply is let through here.
        val response = request(
            "/v1/meetings/admission", mapOf("meetingId" to meetingId),
            acceptNoAccess = true
        )
            ?: return null
        // NO_ACCESS becomes a result with that status and an empty title, not null.
        if (response.keys == setOf("v", "scope", "outcome") &&
            response["outcome"] == "NO_ACCESS"
        ) return MeetingAdmission(meetingId, "NO_ACCESS", "")
        val name = response["title"] ?: return null
        // A normal reply must hold exactly base plus meetingId, status and title. Its status must
        // be one of five admission states.
        return if (response.keys == base + setOf("meetingId", "status", "title") &&
            response["outcome"] == "MEETING_ADMISSION" && response["meetingId"] == meetingId &&
            title(name) &&
            response["status"] in setOf("ADMITTED", "WAITING", "REJECTED", "NOT_STARTED", "ENDED")
        ) MeetingAdmission(meetingId, response.getValue("status"), name) else null
    }

    fun controls(meetingId: String): MeetingControls? {
        if (!id(meetingId)) return null
        return parseControls(
            request("/v1/meetings/controls", query = "meetingId=$meetingId"),
            meetingId
        )
    }

    fun control(
        state: MeetingControls,
        action: String,
        targetId: String
    ): MeetingControls? {
        if (state.principalId != session.principalId || !id(state.meetingId) ||
            state.revision <= 0L || action !in setOf(
                "MUTE_ALL", "ALLOW_MICROPHONE", "DENY_MICROPHONE", "RAISE_HAND",
                "LOWER_HAND", "LOCK", "UNLOCK", "TRANSFER_HOST"
            )
        ) return null
        // Only the three targeted actions need a valid target id. The other five must send an
        // empty targetId.
        val targeted = action in setOf("ALLOW_MICROPHONE", "DENY_MICROPHONE", "TRANSFER_HOST")
        if (if (targeted) !id(targetId) else targetId.isNotEmpty()) return null
        return parseControls(
            request(
                "/v1/meetings/controls", mapOf(
                    "meetingId" to state.meetingId,
                    "revision" to state.revision.toString(),
                    "action" to action,
                    "targetId" to targetId
                )
            ),
            state.meetingId
        )
    }

    private fun parseControls(response: Map<String, String>?, meetingId: String): MeetingControls? {
        if (response == null) return null
        val count = number(response["memberCount"])?.takeIf { it in 1..128 }?.toInt() ?: return null
        val revision = number(response["revision"])?.takeIf { it > 0L } ?: return null
        val host = response["hostId"] ?: return null
        if (response["outcome"] != "MEETING_CONTROLS" || response["meetingId"] != meetingId ||
            response["controlsVersion"] != "1" || !id(host) || response["locked"] !in bits
        ) return null
        val expected = (base + setOf(
            "meetingId", "controlsVersion", "revision", "hostId", "locked", "memberCount"
        )).toMutableSet()
        // Bit and consistency problems set this flag instead of returning at once. The flag is
        // checked only after all members are built.
        var fail = false
        val members = (0 until count).map { index ->
            expected += listOf(
                "principal$index", "state$index", "microphoneAllowed$index",
                "mayUseMicrophone$index", "handRaised$index"
            )
            val principal = response["principal$index"] ?: return null
            val state = response["state$index"] ?: return null
            if (!id(principal) || state !in setOf("ACTIVE", "REMOVED")) return null
            listOf(
                "microphoneAllowed$index", "mayUseMicrophone$index", "handRaised$index"
            ).forEach { if (response[it] !in bits) fail = true }
            MeetingControlMember(
                principal, state, response["microphoneAllowed$index"] == "1",
                response["mayUseMicrophone$index"] == "1", response["handRaised$index"] == "1"
            ).also {
                // A member whose microphone is not allowed but who may use it is inconsistent, and
                // the whole reply is rejected.
                if (response["microphoneAllowed$index"] == "0" && response["mayUseMicrophone$index"] == "1") fail = true
            }
        }
        val principals = members.map { it.principalId }
        // Both the caller and the host must appear with state ACTIVE. A REMOVED caller or host
        // rejects the reply.
        if (fail || response.keys != expected || principals.distinct().size != count ||
            members.none { it.principalId == session.principalId && it.state == "ACTIVE" } ||
            members.none { it.principalId == host && it.state == "ACTIVE" }
        ) return null
        return MeetingControls(
            session.principalId, meetingId, revision, host, response["locked"] == "1", members.toList()
        )
    }

    companion object {
        /**
         * These four keys appear in every 200 reply that request lets through.
         */
        private val base = setOf("v", "scope", "outcome", "principalId")
        private val bits = setOf("0", "1")
        private val statuses = setOf("SCHEDULED", "ACTIVE", "ENDED", "CANCELLED")
        /**
         * Ids are 1 to 128 characters from letters, digits, underscore and hyphen.
         */
        fun id(value: String) = Regex("[A-Za-z0-9_-]{1,128}").matches(value)
        /**
         * Titles must pass wellFormed, not be blank, fit in 256 UTF-8 bytes, and contain no
         * character below space or DEL. For example, 100 three-byte characters make 300 bytes and
         * are rejected.
         */
        fun title(value: String) = LocalSessionProtocol.wellFormed(value) &&
            value.isNotBlank() && value.toByteArray(Charsets.UTF_8).size <= 256 &&
            value.none { it < ' ' || it == '\u007F' }

        /**
         * Accepts plain decimals with no leading zeros, up to 16 digits, no higher than 2^53 − 1.
         * "007" is rejected. "9007199254740992" has 16 digits but exceeds the cap, so it gives
         * null.
         */
        private fun number(value: String?): Long? =
            value?.takeIf { it.matches(Regex("0|[1-9][0-9]{0,15}")) }?.toLongOrNull()
                ?.takeIf { it <= 9_007_199_254_740_991L }

        private fun bit(value: Boolean) = if (value) "1" else "0"
        /**
         * Both times zero is accepted. Otherwise start must be positive and end must be after
         * start and within the same 2^53 − 1 cap.
         */
        fun times(start: Long, end: Long) = start == 0L && end == 0L ||
            start > 0L && end > start && end <= 9_007_199_254_740_991L
    }
}
