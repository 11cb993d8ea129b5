/*
 * Fetches a meeting's lifecycle state and sends end or remove-member requests over the session's
 * transport. A response is accepted only when its field names and values match exactly what is
 * expected. stateResult checks for a live cookie and a well-formed meeting id, calls the state
 * endpoint, and maps the outcome to Current, Forbidden or Unavailable; state reduces that to a
 * nullable state. change posts a form and returns true only for a 200 reply that echoes the
 * caller's principal, meeting and member. The cookie is checked again after each request, so a
 * session that loses its cookie during a call ends in Forbidden or false.
 */
package local.meeting.nativecheck

/** Lifecycle client: fixed endpoints, cookie-bound identity, exact response fields. */
class MeetingLifecycleClient(private val session: LocalRequestSession) {

    fun state(id: String): MeetingLifecycleState? =
        (stateResult(id) as? MeetingLifecycleResult.Current)?.state

    fun stateResult(id: String): MeetingLifecycleResult {
        return try {
            // The id must match the identity pattern before it is put into the query text, so only
            // letters, digits, underscore and hyphen can reach "meetingId=".
            if (session.hasLiveCookie && identity.matches(id)) {
                val r = LocalSessionProtocol.get(
                    session.transport,
                    "/v1/meetings/state",
                    "meetingId=$id",
                    session.requestHeaders(),
                )
                // Checked again after the call returns: a response that arrives after the cookie
                // is gone still yields Forbidden.
                if (!session.hasLiveCookie) return MeetingLifecycleResult.Forbidden
                if (r == null) return MeetingLifecycleResult.Unavailable
                // A 403 counts as Forbidden only with exactly these three fields. Any other 403
                // falls through to parse, which rejects non-200 responses, so it becomes
                // Unavailable.
                if (r.status == 403 &&
                    r.fields.keys == setOf("v","scope","outcome") &&
                    r.fields["v"] == "1" &&
                    r.fields["scope"] == "LOCAL_TEST" &&
                    r.fields["outcome"] in setOf("DENIED","NO_ACCESS")) return MeetingLifecycleResult.Forbidden
                parse(r, session.principalId, id)?.let(MeetingLifecycleResult::Current)
                    ?: MeetingLifecycleResult.Unavailable
            } else MeetingLifecycleResult.Forbidden
        } catch (exception: Exception) {
            // A failure while the cookie is still live is treated as temporary; without the cookie
            // it is Forbidden.
            if (session.hasLiveCookie) MeetingLifecycleResult.Unavailable else MeetingLifecycleResult.Forbidden
        }
    }

    fun end(id: String) = change(id, null)
    fun remove(id: String, principal: String) = change(id, principal)

    /**
     * A null member selects the end endpoint and form; a non-null member selects removal and adds
     * principalId to the form.
     */
    private fun change(id: String, member: String?): Boolean = try {
        if (session.hasLiveCookie && identity.matches(id) &&
            (member == null || identity.matches(member))) {
            val values = linkedMapOf("meetingId" to id)
            member?.let { values["principalId"] = it }
            val r = LocalSessionProtocol.exchange(
                session.transport,
                if (member == null) "/v1/meetings/end" else "/v1/meetings/members/remove",
                LocalSessionProtocol.form(values),
                session.requestHeaders(),
            )
            // The expected field set has five names for end and six for remove. Because the set is
            // compared exactly, an extra or missing field makes the call return false.
            val keys = setOf("v","scope","outcome","principalId","meetingId") +
                if (member == null) emptySet() else setOf("memberId")
            session.hasLiveCookie && r != null && r.status == 200 && r.setCookies.isEmpty() &&
                r.cacheControl == "no-store" && r.fields.keys == keys &&
                r.fields["v"] == "1" && r.fields["scope"] == "LOCAL_TEST" &&
                r.fields["outcome"] == (if (member == null) "ENDED" else "REMOVED") &&
                r.fields["principalId"] == session.principalId && r.fields["meetingId"] == id &&
                (member == null || r.fields["memberId"] == member)
        } else false
    } catch (exception: Exception) {
        false
    }

    companion object {
        /**
         * Shared by the request checks and parse: from 1 to 128 letters, digits, underscores or
         * hyphens.
         */
        private val identity = Regex("[A-Za-z0-9_-]{1,128}")

        /** Decimal without leading zeros, at most the largest safe JSON integer. */
        private fun number(v: String?): Long? =
            v?.takeIf { Regex("0|[1-9][0-9]{0,15}").matches(it) }?.toLongOrNull()
                ?.takeIf { it <= 9007199254740991L }

        internal fun parse(r: LocalSessionResponse, principal: String, id: String): MeetingLifecycleState? {
            val f = r.fields
            // For example, "0", "129" or "012" all make parse return null.
            val count = number(f["memberCount"])?.takeIf { it in 1..128 }?.toInt() ?: return null
            val revision = number(f["revision"])?.takeIf { it > 0L } ?: return null
            val expires = number(f["expiresAtMillis"]) ?: return null
            val title = f["title"] ?: return null
            // A businessExpiry field is allowed only as "NONE", with expires 0 and mediaConfigured
            // "1". When media is configured with no positive expiry, that "NONE" marker is
            // required.
            if (r.status != 200 || r.setCookies.isNotEmpty() || r.cacheControl != "no-store" ||
                f["v"] != "1" || f["scope"] != "LOCAL_TEST" || f["outcome"] != "MEETING_STATE" ||
                f["principalId"] != principal || f["meetingId"] != id ||
                !identity.matches(id) || !LocalSessionProtocol.wellFormed(title) || title.isBlank() ||
                title.toByteArray(Charsets.UTF_8).size > 256 ||
                title.any { it.code < 0x20 || it.code == 0x7F } || f["phase"] !in setOf("ACTIVE","ENDED","EXPIRED") ||
                f["role"] !in setOf("HOST","MEMBER") || f["mediaConfigured"] !in setOf("0","1") ||
                (f["businessExpiry"] != null &&
                    (f["businessExpiry"] != "NONE" || expires != 0L || f["mediaConfigured"] != "1")) ||
                (f["mediaConfigured"] == "1" && expires <= 0L && f["businessExpiry"] != "NONE")) return null
            val names = mutableSetOf("v","scope","outcome","principalId","meetingId","title","phase","role","mediaConfigured","revision","memberCount","expiresAtMillis")
            f["businessExpiry"]?.let { names += "businessExpiry" }
            // map is inline, so each return null inside the lambda returns from parse itself.
            val members = (0 until count).map {
                names += listOf("principal$it","role$it","state$it","microphone$it","sharing$it")
                val p = f["principal$it"] ?: return null
                val role = f["role$it"] ?: return null
                val state = f["state$it"] ?: return null
                if (!identity.matches(p) || role !in setOf("HOST","MEMBER") ||
                    state !in setOf("ACTIVE","REMOVED") ||
                    f["microphone$it"] !in setOf("0","1") || f["sharing$it"] !in setOf("0","1")) return null
                MeetingLifecycleMember(p, role, state, f["microphone$it"] == "1",
                    f["sharing$it"] == "1")
            }.toMutableList()
            val media = if (f["mediaBinding"] != null) {
                names += listOf("mediaBinding","mediaSdkAppId","mediaRoomId")
                if (f["mediaBinding"] != "TRTC_ROSTER_V1" || f["mediaConfigured"] != "1") return null
                // Limited to 1 through 2^31−1 so the value fits in an Int.
                val appId = number(f["mediaSdkAppId"])
                    ?.takeIf { it in 1L..<(1L shl 31) }?.toInt() ?: return null
                val room = number(f["mediaRoomId"])
                    ?.takeIf { it in 1L..<(1L shl 31) }?.toInt() ?: return null
                val seen = mutableSetOf<String>()
                for (index in 0 until count) {
                    names += "mediaUser$index"
                    val userId = f["mediaUser$index"] ?: return null
                    // mediaUser indexes line up with member indexes. An empty value leaves that
                    // member without a media user; a non-empty one must belong to an ACTIVE member
                    // and must not repeat.
                    if (userId.isNotEmpty()) {
                        if (!userId.matches(Regex("[A-Za-z0-9_-]{1,32}")) ||
                            members[index].state != "ACTIVE" || !seen.add(userId)) return null
                        members[index] = members[index].copy(mediaUserId = userId)
                    }
                }
                Pair(appId, room)
            } else Pair(null, null)
            // singleOrNull yields null for zero or several matches, so there must be exactly one
            // caller entry and exactly one host.
            val self = members.singleOrNull { it.principalId == principal } ?: return null
            val host = members.singleOrNull { it.role == "HOST" } ?: return null
            if (f.keys != names || members.map { it.principalId }.toSet().size != count ||
                self.state != "ACTIVE" || self.role != f["role"] || host.state != "ACTIVE") return null
            // The !! on phase and role cannot fail, because both values were already checked
            // against fixed sets.
            return MeetingLifecycleState(id, title, f["phase"]!!, f["role"]!!,
                f["mediaConfigured"] == "1", revision, expires, members.toList(),
                f["businessExpiry"], media.first, media.second)
        }
    }
}
