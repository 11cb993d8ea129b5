// Meetings endpoints of the server stand-in: stands in for the meeting server's lookup (simulated
// and real media grants), lease renewal and lifecycle (state, end, remove member) endpoints.
// State lives in StubMeetings.kt.
package local.meeting.stubserver

private val noAccess: StubResponse get() = reply(403, "outcome" to "NO_ACCESS")

private fun bit(value: Boolean) = if (value) "1" else "0"

/** The meeting a typed locator names (its number or its id), or null. */
private fun StubServer.meetingOf(locator: String): StubMeeting? = meetingByNumber(locator) ?: meetings[locator]

/**
 * Lets [principal] into the meeting that [locator] names. A started, live meeting admits anyone
 * who knows it, except a removed, waiting or rejected member, and, when locked or behind a waiting
 * room, anyone who is not a member yet. Call with [StubServer.lock] held.
 */
private fun StubServer.admit(principal: String, locator: String): StubMeeting? {
    val meeting = meetingOf(locator) ?: return null
    if (meeting.ended || meeting.cancelled || meeting.startTime > System.currentTimeMillis() ||
        principal in meeting.removed || meeting.admission[principal] != null ||
        ((meeting.waitingRoom || meeting.locked) && principal !in meeting.members)
    ) return null
    if (meeting.members.add(principal)) meeting.revision++
    return meeting
}

private fun StubServer.mediaUserOf(meeting: StubMeeting, principal: String): String =
    meeting.mediaUsers.getOrPut(principal) { "u" + token(8) }

/**
 * A real media grant on the renewable wire, with a new lease or the renewal of [lease]. Times:
 * issued on a whole second 1-2 s ago, the grant valid 60 s from then, the lease about 29 s from
 * now (later than the previous one), renewal due after about 14 s.
 */
private fun StubServer.realGrant(meeting: StubMeeting, principal: String, locator: String, lease: StubLease?): StubResponse {
    val now = System.currentTimeMillis()
    val issued = now / 1000 * 1000 - 1000
    val expires = issued + 60_000
    val current = lease ?: StubLease(
        token(12), principal, locator, mediaUserOf(meeting, principal), "v1", token(8),
        principal !in meeting.microphoneDenied, principal !in meeting.sharingDenied, 0, 0,
    ).also { meeting.leases[it.leaseId] = it }
    current.leaseVersion++
    current.expiresAtMillis = maxOf(now + 29_000, current.expiresAtMillis + 1)
    val grant = StubGrant(principal, current.mediaUserId, token(), token(), expires)
    meeting.grants[principal] = grant
    val fields = listOf(
        "v" to "1", "scope" to "RENEWABLE_TRTC", "outcome" to "ALLOWED", "mode" to "REAL_TRTC",
        "principalId" to principal, "locator" to locator, "meetingId" to meeting.meetingId, "title" to meeting.title,
        "sdkAppId" to STUB_SDK_APP_ID.toString(), "roomId" to meeting.roomId.toString(), "mediaUserId" to grant.mediaUserId,
        "userSig" to grant.userSig, "privateMapKey" to grant.privateMapKey,
        "issuedAtMillis" to issued.toString(), "expiresAtMillis" to expires.toString(),
        "mayUseMicrophone" to bit(current.mayUseMicrophone), "mayShareScreen" to bit(current.mayShareScreen),
        "lifecycleVersion" to "1", "renewalVersion" to "1", "revision" to meeting.revision.toString(),
        "leaseId" to current.leaseId, "leaseVersion" to current.leaseVersion.toString(),
        "leaseExpiresAtMillis" to current.expiresAtMillis.toString(), "renewAfterMillis" to (now + 14_000).toString(),
        "authVersion" to current.authVersion, "sessionNonce" to current.sessionNonce,
    )
    return StubResponse(200, fields)
}

fun StubServer.installMeetings() {
    // Simulated grant: mock secrets, no lease, valid 60 s.
    route("POST", "/v1/meetings/lookup") { request ->
        val principal = request.principalId ?: return@route unauthenticated
        val locator = request.f("locator")?.takeIf { it.isNotBlank() } ?: return@route noAccess
        synchronized(lock) {
            val meeting = admit(principal, locator) ?: return@route noAccess
            val issued = System.currentTimeMillis() - 1000
            val grant = StubGrant(principal, mediaUserOf(meeting, principal), "MOCK_ONLY_" + token(), "MOCK_ONLY_" + token(), issued + 60_000)
            meeting.grants[principal] = grant
            ok(
                "outcome" to "SIMULATED_ALLOWED", "mode" to "SIMULATED", "principalId" to principal, "locator" to locator,
                "meetingId" to meeting.meetingId, "title" to meeting.title, "sdkAppId" to STUB_SDK_APP_ID,
                "roomId" to meeting.roomId, "mediaUserId" to grant.mediaUserId, "userSig" to grant.userSig,
                "privateMapKey" to grant.privateMapKey, "issuedAtMillis" to issued, "expiresAtMillis" to grant.expiresAtMillis,
                "mayUseMicrophone" to bit(principal !in meeting.microphoneDenied),
                "mayShareScreen" to bit(principal !in meeting.sharingDenied), "lifecycleVersion" to 1,
            )
        }
    }
    route("POST", "/v1/meetings/real-lookup") { request ->
        val principal = request.principalId ?: return@route unauthenticated
        val locator = request.f("locator")?.takeIf { it.isNotBlank() } ?: return@route noAccess
        synchronized(lock) {
            val meeting = admit(principal, locator) ?: return@route noAccess
            realGrant(meeting, principal, locator, null)
        }
    }
    // Renews a live lease of an active member of a live meeting, exactly as it was issued.
    route("POST", "/v1/meetings/lease-renew") { request ->
        val principal = request.principalId ?: return@route unauthenticated
        synchronized(lock) {
            val meeting = meetings[request.f("meetingId").orEmpty()] ?: return@route noAccess
            val lease = meeting.leases[request.f("leaseId").orEmpty()] ?: return@route noAccess
            val now = System.currentTimeMillis()
            if (meeting.ended || !meeting.admitted(principal) || lease.principalId != principal ||
                now >= lease.expiresAtMillis || request.f("leaseVersion") != lease.leaseVersion.toString() ||
                request.f("locator") != lease.locator || request.f("mediaUserId") != lease.mediaUserId ||
                request.f("sdkAppId") != STUB_SDK_APP_ID.toString() || request.f("roomId") != meeting.roomId.toString()
            ) return@route noAccess
            realGrant(meeting, principal, lease.locator, lease)
        }
    }
    route("GET", "/v1/meetings/state") { request ->
        val principal = request.principalId ?: return@route unauthenticated
        synchronized(lock) {
            val meeting = meetings[request.q("meetingId").orEmpty()] ?: return@route noAccess
            if (!meeting.admitted(principal)) return@route noAccess
            // Cohosts are MEMBERs here: the lifecycle knows only HOST and MEMBER.
            val roster = (meeting.members.filter(meeting::admitted) + meeting.removed).take(128)
            val fields = mutableListOf<Pair<String, Any?>>(
                "outcome" to "MEETING_STATE", "principalId" to principal, "meetingId" to meeting.meetingId,
                "title" to meeting.title, "phase" to if (meeting.ended) "ENDED" else "ACTIVE",
                "role" to if (principal == meeting.hostId) "HOST" else "MEMBER", "mediaConfigured" to 1,
                "revision" to meeting.revision, "memberCount" to roster.size, "expiresAtMillis" to 0, "businessExpiry" to "NONE",
            )
            roster.forEachIndexed { i, id ->
                val active = meeting.admitted(id)
                fields += listOf(
                    "principal$i" to id, "role$i" to if (id == meeting.hostId) "HOST" else "MEMBER",
                    "state$i" to if (active) "ACTIVE" else "REMOVED",
                    "microphone$i" to bit(active && id !in meeting.microphoneDenied),
                    "sharing$i" to bit(active && id !in meeting.sharingDenied),
                )
            }
            fields += listOf("mediaBinding" to "TRTC_ROSTER_V1", "mediaSdkAppId" to STUB_SDK_APP_ID, "mediaRoomId" to meeting.roomId)
            roster.forEachIndexed { i, id -> fields += "mediaUser$i" to (if (meeting.admitted(id)) meeting.mediaUsers[id] else null).orEmpty() }
            ok(*fields.toTypedArray())
        }
    }
    // Only the host ends a meeting; ending it again answers the same.
    route("POST", "/v1/meetings/end") { request ->
        val principal = request.principalId ?: return@route unauthenticated
        synchronized(lock) {
            val meeting = meetings[request.f("meetingId").orEmpty()] ?: return@route noAccess
            if (principal != meeting.hostId || !meeting.admitted(principal)) return@route noAccess
            if (!meeting.ended) meeting.end()
            ok("outcome" to "ENDED", "principalId" to principal, "meetingId" to meeting.meetingId)
        }
    }
    // The host removes an active member (never itself); removing a removed member answers the same.
    route("POST", "/v1/meetings/members/remove") { request ->
        val principal = request.principalId ?: return@route unauthenticated
        synchronized(lock) {
            val meeting = meetings[request.f("meetingId").orEmpty()] ?: return@route noAccess
            val target = request.f("principalId").orEmpty()
            if (meeting.ended || principal != meeting.hostId || target == principal ||
                (!meeting.admitted(target) && target !in meeting.removed)
            ) return@route noAccess
            if (meeting.admitted(target)) meeting.remove(target)
            ok("outcome" to "REMOVED", "principalId" to principal, "meetingId" to meeting.meetingId, "memberId" to target)
        }
    }
}
