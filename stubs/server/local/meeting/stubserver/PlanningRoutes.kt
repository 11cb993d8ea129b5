// Planning endpoints of the server stand-in (stands in for the meeting server's planning, creation,
// management, admission and in-meeting controls): plans and creations are kept by operation id for
// their receipts. A change of the meeting raises its revision; a change of its controls raises the
// controls' own revision, so a control does not make the host's management state stale.
package local.meeting.stubserver

private val ID = Regex("[A-Za-z0-9_-]{1,128}")
private val NUM = Regex("0|[1-9][0-9]{0,15}")
private const val MAX_TIME = 9_007_199_254_740_991L
private val INVALID: StubResponse get() = reply(400, "outcome" to "INVALID")
private val NO_ACCESS: StubResponse get() = reply(403, "outcome" to "NO_ACCESS")
private val DENIED: StubResponse get() = reply(403, "outcome" to "DENIED")
private val CONFLICT: StubResponse get() = reply(409, "outcome" to "STALE_REVISION")

/** One plan or creation operation: what was asked, and the answer that its receipt repeats. */
private class StubOperation(val request: Map<String, String>, val answer: List<Pair<String, Any?>>)

private fun validTitle(value: String) = value.isNotBlank() && value.toByteArray(Charsets.UTF_8).size <= 256 &&
    value.none { it < ' ' || it == '\u007F' }

private fun number(value: String?): Long? = value?.takeIf { NUM.matches(it) }?.toLongOrNull()?.takeIf { it <= MAX_TIME }

private fun bit(value: Boolean) = if (value) "1" else "0"

fun StubServer.installPlanning() {
    // Operations by (principal, operation id): plans and the older creations apart.
    val plans = HashMap<Pair<String, String>, StubOperation>()
    val creations = HashMap<Pair<String, String>, StubOperation>()
    // The controls' revision of each meeting by meeting id.
    val controlsRevisions = HashMap<String, Long>()
    fun controlsRevision(meeting: StubMeeting) = controlsRevisions.getOrPut(meeting.meetingId) { 1L }

    // A meeting is found by its id or by its number; answers echo what the caller sent.
    fun find(key: String?): StubMeeting? = key?.let { meetings[it] ?: meetingByNumber(it) }

    fun status(meeting: StubMeeting) = when {
        meeting.ended -> if (meeting.cancelled) "CANCELLED" else "ENDED"
        meeting.startTime > System.currentTimeMillis() -> "SCHEDULED"
        else -> "ACTIVE"
    }

    fun role(meeting: StubMeeting, principal: String) = when (principal) {
        meeting.hostId -> "HOST"
        in meeting.cohosts -> "COHOST"
        else -> "MEMBER"
    }

    fun admissionOf(meeting: StubMeeting, principal: String) =
        if (principal == meeting.hostId) "ADMITTED" else meeting.admission[principal] ?: "ADMITTED"

    // A contact is named by its principal id or its six-digit login account; null when it is not
    // an accepted contact of the caller.
    fun contact(principal: String, peer: String): String? =
        (accounts[peer]?.principalId ?: peer).takeIf { it in contacts[principal].orEmpty() }

    // The host first, then the other members in the order they joined.
    fun ordered(meeting: StubMeeting) = listOf(meeting.hostId) + meeting.members.filter { it != meeting.hostId }

    fun management(principal: String, key: String, meeting: StubMeeting): StubResponse {
        val members = ordered(meeting)
        val fields = mutableListOf<Pair<String, Any?>>(
            "outcome" to "MEETING_MANAGEMENT", "principalId" to principal, "meetingId" to key, "title" to meeting.title,
            "revision" to meeting.revision, "startTime" to meeting.startTime, "endTime" to meeting.endTime,
            "waitingRoom" to bit(meeting.waitingRoom), "status" to status(meeting), "hostId" to meeting.hostId,
            "memberCount" to members.size,
        )
        members.forEachIndexed { i, member ->
            fields += listOf("principal$i" to member, "role$i" to role(meeting, member), "admission$i" to admissionOf(meeting, member))
        }
        return ok(*fields.toTypedArray())
    }

    // Admitted members are ACTIVE and removed ones REMOVED; waiting and rejected ones are not in the room.
    fun controls(principal: String, key: String, meeting: StubMeeting): StubResponse {
        val members = ordered(meeting).filter { admissionOf(meeting, it) == "ADMITTED" } + meeting.removed
        val fields = mutableListOf<Pair<String, Any?>>(
            "outcome" to "MEETING_CONTROLS", "principalId" to principal, "meetingId" to key, "controlsVersion" to 1,
            "revision" to controlsRevision(meeting), "hostId" to meeting.hostId, "locked" to bit(meeting.locked),
            "memberCount" to members.size,
        )
        members.forEachIndexed { i, member ->
            val active = member in meeting.members
            val allowed = member !in meeting.microphoneDenied
            fields += listOf(
                "principal$i" to member, "state$i" to if (active) "ACTIVE" else "REMOVED",
                "microphoneAllowed$i" to bit(allowed), "mayUseMicrophone$i" to bit(allowed && active),
                "handRaised$i" to bit(member in meeting.handsRaised),
            )
        }
        return ok(*fields.toTypedArray())
    }

    fun transfer(meeting: StubMeeting, target: String) {
        meeting.cohosts.remove(target); meeting.hostId = target
    }

    route("POST", "/v1/meetings/plan") { request ->
        val principal = request.principalId ?: return@route unauthenticated
        val keys = listOf("operationId", "title", "peer0", "peer1", "startTime", "endTime", "waitingRoom")
        val body = keys.associateWith { request.f(it) ?: return@route INVALID }
        val start = number(body["startTime"]) ?: return@route INVALID
        val end = number(body["endTime"]) ?: return@route INVALID
        val peers = listOf(body.getValue("peer0"), body.getValue("peer1")).filter { it.isNotEmpty() }
        val times = start == 0L && end == 0L || start > 0L && end > start
        if (!ID.matches(body.getValue("operationId")) || !validTitle(body.getValue("title")) || !times ||
            start != 0L && start < System.currentTimeMillis() || body["waitingRoom"] !in setOf("0", "1") ||
            peers.any { !ID.matches(it) } || body["peer0"] == "" && body["peer1"] != ""
        ) return@route INVALID
        synchronized(lock) {
            val key = principal to body.getValue("operationId")
            plans[key]?.let { return@route if (it.request == body) ok(*it.answer.toTypedArray()) else INVALID }
            val members = peers.map { contact(principal, it) }
            val planned = members.none { it == null || it == principal } && members.distinct().size == members.size
            val meeting = if (planned) createMeeting(body.getValue("title"), principal).also { meeting ->
                meeting.startTime = start; meeting.endTime = end; meeting.waitingRoom = body["waitingRoom"] == "1"
                meeting.members.addAll(members.filterNotNull())
            } else null
            val answer: List<Pair<String, Any?>> = listOf("outcome" to if (planned) "PLANNED" else "NOT_PLANNED", "principalId" to principal) +
                keys.map { it to body[it] } +
                listOf("meetingId" to meeting?.meetingId.orEmpty(), "locator" to meeting?.meetingId.orEmpty(), "noLateCommit" to 1)
            plans[key] = StubOperation(body, answer)
            ok(*answer.toTypedArray())
        }
    }

    route("GET", "/v1/meetings/plan-receipt") { request ->
        val principal = request.principalId ?: return@route unauthenticated
        val operationId = request.q("operationId")?.takeIf { ID.matches(it) } ?: return@route INVALID
        synchronized(lock) {
            plans[principal to operationId]?.let { ok(*it.answer.toTypedArray()) }
                ?: ok("outcome" to "UNOBSERVED", "principalId" to principal, "operationId" to operationId, "noLateCommit" to 0)
        }
    }

    route("GET", "/v1/meetings/plans") { request ->
        val principal = request.principalId ?: return@route unauthenticated
        val after = request.q("after").orEmpty()
        synchronized(lock) {
            val mine = meetings.values.filter { principal in it.members || principal == it.hostId }
                .sortedBy { it.meetingId }.filter { after.isEmpty() || it.meetingId > after }
            val page = mine.take(10)
            val fields = mutableListOf<Pair<String, Any?>>(
                "outcome" to "MEETING_PLANS", "principalId" to principal, "count" to page.size,
                "nextCursor" to if (mine.size > page.size) page.last().meetingId else "",
            )
            page.forEachIndexed { i, meeting ->
                fields += listOf(
                    "meetingId$i" to meeting.meetingId, "title$i" to meeting.title, "startTime$i" to meeting.startTime,
                    "endTime$i" to meeting.endTime, "status$i" to status(meeting), "waitingRoom$i" to bit(meeting.waitingRoom),
                    "revision$i" to meeting.revision,
                )
            }
            ok(*fields.toTypedArray())
        }
    }

    route("GET", "/v1/meetings/management") { request ->
        val principal = request.principalId ?: return@route unauthenticated
        val key = request.q("meetingId").orEmpty()
        synchronized(lock) {
            val meeting = find(key)?.takeIf { principal in it.members || principal == it.hostId } ?: return@route NO_ACCESS
            management(principal, key, meeting)
        }
    }

    route("POST", "/v1/meetings/manage") { request ->
        val principal = request.principalId ?: return@route unauthenticated
        val key = request.f("meetingId").orEmpty()
        val action = request.f("action").orEmpty()
        val target = request.f("targetId") ?: return@route INVALID
        val revision = number(request.f("revision")) ?: return@route INVALID
        synchronized(lock) {
            val meeting = find(key)?.takeIf { principal in it.members || principal == it.hostId } ?: return@route NO_ACCESS
            if (revision != meeting.revision) return@route CONFLICT
            val own = role(meeting, principal)
            val member = target in meeting.members && target != principal
            val admission = if (member) admissionOf(meeting, target) else ""
            val targetRole = if (member) role(meeting, target) else ""
            val allowed = status(meeting) in setOf("SCHEDULED", "ACTIVE") && when (action) {
                "ADMIT", "REJECT" -> own != "MEMBER" && targetRole == "MEMBER" && admission == "WAITING"
                "SET_COHOST" -> own == "HOST" && targetRole == "MEMBER" && admission == "ADMITTED"
                "REVOKE_COHOST" -> own == "HOST" && targetRole == "COHOST"
                "TRANSFER_HOST" -> own == "HOST" && admission == "ADMITTED"
                "CANCEL" -> own == "HOST" && target.isEmpty()
                else -> false
            }
            if (!allowed) return@route DENIED
            when (action) {
                "ADMIT" -> meeting.admission.remove(target)
                "REJECT" -> { meeting.admission[target] = "REJECTED"; meeting.handsRaised.remove(target) }
                "SET_COHOST" -> meeting.cohosts.add(target)
                "REVOKE_COHOST" -> meeting.cohosts.remove(target)
                "TRANSFER_HOST" -> transfer(meeting, target)
                "CANCEL" -> { meeting.cancelled = status(meeting) == "SCHEDULED"; meeting.end() }
            }
            meeting.revision += 1
            management(principal, key, meeting)
        }
    }

    route("POST", "/v1/meetings/admission") { request ->
        val principal = request.principalId ?: return@route unauthenticated
        val key = request.f("meetingId").orEmpty()
        synchronized(lock) {
            val meeting = find(key) ?: return@route NO_ACCESS
            val known = principal in meeting.members || principal == meeting.hostId
            val answer = when {
                meeting.ended -> "ENDED"
                status(meeting) == "SCHEDULED" -> "NOT_STARTED"
                known -> admissionOf(meeting, principal)
                principal in meeting.removed -> return@route NO_ACCESS
                // A locked meeting takes no one new; with a waiting room a newcomer waits for the host.
                meeting.locked -> return@route NO_ACCESS
                else -> {
                    meeting.members.add(principal)
                    if (meeting.waitingRoom) meeting.admission[principal] = "WAITING"
                    meeting.revision += 1
                    admissionOf(meeting, principal)
                }
            }
            ok("outcome" to "MEETING_ADMISSION", "principalId" to principal, "meetingId" to key, "status" to answer, "title" to meeting.title)
        }
    }

    route("GET", "/v1/meetings/controls") { request ->
        val principal = request.principalId ?: return@route unauthenticated
        val key = request.q("meetingId").orEmpty()
        synchronized(lock) {
            val meeting = find(key)?.takeIf { (principal in it.members || principal == it.hostId) && admissionOf(it, principal) == "ADMITTED" }
                ?: return@route NO_ACCESS
            controls(principal, key, meeting)
        }
    }

    route("POST", "/v1/meetings/controls") { request ->
        val principal = request.principalId ?: return@route unauthenticated
        val key = request.f("meetingId").orEmpty()
        val action = request.f("action").orEmpty()
        val target = request.f("targetId") ?: return@route INVALID
        val revision = number(request.f("revision")) ?: return@route INVALID
        synchronized(lock) {
            val meeting = find(key)?.takeIf { (principal in it.members || principal == it.hostId) && admissionOf(it, principal) == "ADMITTED" }
                ?: return@route NO_ACCESS
            if (revision != controlsRevision(meeting)) return@route CONFLICT
            val own = role(meeting, principal)
            val admitted = target in meeting.members && target != principal && admissionOf(meeting, target) == "ADMITTED"
            val allowed = status(meeting) == "ACTIVE" && when (action) {
                "MUTE_ALL" -> own != "MEMBER" && target.isEmpty()
                "ALLOW_MICROPHONE", "DENY_MICROPHONE" -> own != "MEMBER" && admitted && role(meeting, target) == "MEMBER"
                "LOCK", "UNLOCK" -> own == "HOST" && target.isEmpty()
                "RAISE_HAND", "LOWER_HAND" -> target.isEmpty()
                "TRANSFER_HOST" -> own == "HOST" && admitted
                else -> false
            }
            if (!allowed) return@route DENIED
            when (action) {
                "MUTE_ALL" -> meeting.microphoneDenied.addAll(meeting.members.filter { role(meeting, it) == "MEMBER" })
                "ALLOW_MICROPHONE" -> meeting.microphoneDenied.remove(target)
                "DENY_MICROPHONE" -> meeting.microphoneDenied.add(target)
                "LOCK" -> meeting.locked = true
                "UNLOCK" -> meeting.locked = false
                "RAISE_HAND" -> meeting.handsRaised.add(principal)
                "LOWER_HAND" -> meeting.handsRaised.remove(principal)
                "TRANSFER_HOST" -> { transfer(meeting, target); meeting.revision += 1 }
            }
            controlsRevisions[meeting.meetingId] = controlsRevision(meeting) + 1
            controls(principal, key, meeting)
        }
    }

    route("POST", "/v1/meetings/create") { request ->
        val principal = request.principalId ?: return@route unauthenticated
        val keys = listOf("operationId", "title", "peer0", "peer1")
        val body = keys.associateWith { request.f(it) ?: return@route INVALID }
        val peers = listOf(body.getValue("peer0"), body.getValue("peer1")).filter { it.isNotEmpty() }
        if (!ID.matches(body.getValue("operationId")) || !validTitle(body.getValue("title")) ||
            body["peer0"] == "" || peers.any { !ID.matches(it) }
        ) return@route INVALID
        synchronized(lock) {
            val key = principal to body.getValue("operationId")
            creations[key]?.let { return@route if (it.request == body) ok(*it.answer.toTypedArray()) else INVALID }
            val members = peers.map { contact(principal, it) }
            val created = members.none { it == null || it == principal } && members.distinct().size == members.size
            val meeting = if (created) createMeeting(body.getValue("title"), principal).also { it.members.addAll(members.filterNotNull()) } else null
            val answer: List<Pair<String, Any?>> = listOf(
                "outcome" to if (created) "CREATED" else "NOT_CREATED", "principalId" to principal,
                "operationId" to body["operationId"], "title" to body["title"], "peerCount" to peers.size,
                "peer0" to body["peer0"], "peer1" to body["peer1"],
                "meetingId" to meeting?.meetingId.orEmpty(), "locator" to meeting?.meetingId.orEmpty(), "noLateCommit" to 1,
            )
            creations[key] = StubOperation(body, answer)
            ok(*answer.toTypedArray())
        }
    }

    route("GET", "/v1/meetings/creation") { request ->
        val principal = request.principalId ?: return@route unauthenticated
        val operationId = request.q("operationId")?.takeIf { ID.matches(it) } ?: return@route INVALID
        synchronized(lock) {
            creations[principal to operationId]?.let { ok(*it.answer.toTypedArray()) }
                ?: ok("outcome" to "UNOBSERVED", "principalId" to principal, "operationId" to operationId, "noLateCommit" to 0)
        }
    }
}
