/*
 * Fetches and renews short-lived real-meeting authorizations over a local session, and accepts a
 * server answer only when every field, header and timestamp passes strict checks. lookup sends
 * only a locator. renew first calls the keepalive endpoint, then posts the held lease's identity
 * to the lease-renew endpoint, and both paths end in the private request method. request maps the
 * answer to Denied, NotConfigured, Unavailable or Allowed, and shifts server timestamps onto the
 * local clock by an offset taken from the server date. The live cookie is checked before and after
 * each exchange, and losing it during a call yields Denied.
 */
package local.meeting.nativecheck

/**
 * The renewable flag gates renew() and is also required before an answer is treated as the
 * renewable wire format.
 */
class RealMeetingClient(private val session: LocalRequestSession, private val renewable: Boolean = false) {
    /**
     * Reads session.transport.root once at construction and does not keep the result.
     */
    init { session.transport.root }

    /**
     * A plain lookup posts only the locator to the real-lookup path, and no previous lease is
     * compared.
     */
    fun lookup(locator: String): RealMeetingResult = request(locator, null)

    /** Keeps the local session alive, then renews the lease for the same locator; only an uncached, exact keepalive answer proceeds. */
    fun renew(expected: MeetingLease): RealMeetingResult {
        if (!renewable || !session.hasLiveCookie) return RealMeetingResult.Denied
        // Expiry is checked before the keepalive and again after it, because the keepalive call
        // takes time and the lease may lapse during it.
        if (System.currentTimeMillis() >= expected.leaseExpiresAtMillis) return RealMeetingResult.Denied
        val keep = try {
            LocalSessionProtocol.exchange(session.transport, "/v1/local-session/keepalive", "", session.requestHeaders())
        } catch (_: Exception) { null }
        // The cookie is checked again after the exchange, so losing it during the call yields
        // Denied even if the answer was good.
        if (!session.hasLiveCookie) return RealMeetingResult.Denied
        // Only an exact three-field 403 denial is final; it needs no cookie or cache checks.
        if (keep != null && keep.status == 403 && keep.fields.keys == setOf("v", "scope", "outcome") && keep.fields["v"] == "1" && keep.fields["scope"] == "LOCAL_TEST" && keep.fields["outcome"] in setOf("DENIED", "NO_ACCESS")) return RealMeetingResult.Denied
        // Anything short of an exact, uncached SESSION_CURRENT answer with no new cookies can be
        // retried.
        if (keep == null || keep.status != 200 || keep.setCookies.isNotEmpty() || keep.cacheControl != "no-store" || keep.fields != mapOf("v" to "1", "scope" to "LOCAL_TEST", "outcome" to "SESSION_CURRENT")) return RealMeetingResult.Retryable
        if (System.currentTimeMillis() >= expected.leaseExpiresAtMillis) return RealMeetingResult.Denied
        return request(expected.locator, expected)
    }

    private fun request(locator: String, expected: MeetingLease?): RealMeetingResult {
        if (!session.hasLiveCookie) return RealMeetingResult.Denied
        if (!validLocator(locator)) return RealMeetingResult.Unavailable
        return try {
            // Renewal sends the lease's identity fields so the server can tie the new lease to the
            // old one.
            val form = if (expected == null) mapOf("locator" to locator) else mapOf("locator" to locator, "leaseId" to expected.leaseId, "leaseVersion" to expected.leaseVersion.toString(), "meetingId" to expected.meetingId, "sdkAppId" to expected.sdkAppId.toString(), "roomId" to expected.roomId.toString(), "mediaUserId" to expected.mediaUserId)
            val r = LocalSessionProtocol.exchange(session.transport, if (expected == null) "/v1/meetings/real-lookup" else "/v1/meetings/lease-renew", LocalSessionProtocol.form(form), session.requestHeaders())
            if (!session.hasLiveCookie) return RealMeetingResult.Denied
            if (r == null) return RealMeetingResult.Unavailable
            val fields = r.fields
            // The renewable format needs both the client flag and renewalVersion "1" in the
            // answer.
            val newWire = renewable && fields["renewalVersion"] == "1"
            val newFields = setOf("renewalVersion", "revision", "leaseId", "leaseVersion", "leaseExpiresAtMillis", "renewAfterMillis", "authVersion", "sessionNonce")
            // The accepted key set is exact: the base keys, plus lifecycleVersion only if it was
            // sent, plus the lease keys only for the renewable format.
            val allowed = keys + setOfNotNull(if (fields["lifecycleVersion"] != null) "lifecycleVersion" else null) + (if (newWire) newFields else emptySet())
            // A bare v/scope/outcome answer may only signal denial (403) or missing configuration (503).
            if (fields.keys == setOf("v", "scope", "outcome") && fields["v"] == "1" && fields["scope"] == "LOCAL_TEST") {
                if (r.status == 403 && fields["outcome"] in setOf("DENIED", "NO_ACCESS")) return RealMeetingResult.Denied
                if (r.status == 503 && fields["outcome"] == "NOT_CONFIGURED" && r.setCookies.isEmpty()) return RealMeetingResult.NotConfigured
            }
            // Over a secure transport only renewable lifecycle-v1 answers are accepted.
            if (session.transport.secure && (!newWire || fields["lifecycleVersion"] != "1")) return RealMeetingResult.Unavailable
            // Any extra or missing key fails the exact key-set comparison, and the echoed
            // principal and locator must match the request.
            if (r.status != 200 || r.setCookies.isNotEmpty() || fields.keys != allowed ||
                (fields["lifecycleVersion"] != null && fields["lifecycleVersion"] != "1") ||
                fields["v"] != "1" || fields["scope"] != (if (newWire) "RENEWABLE_TRTC" else "CONTROLLED_TRTC") ||
                fields["outcome"] != "ALLOWED" || fields["mode"] != "REAL_TRTC" || fields["principalId"] != session.principalId ||
                fields["locator"] != locator) return RealMeetingResult.Unavailable
            // positive() allows at most 16 digits with no sign or leading zero; values too large
            // for Int fail toIntOrNull and yield Unavailable.
            val sdkAppId = positive(fields["sdkAppId"])?.toIntOrNull() ?: return RealMeetingResult.Unavailable
            val roomId = positive(fields["roomId"])?.toIntOrNull() ?: return RealMeetingResult.Unavailable
            val issuedRaw = positive(fields["issuedAtMillis"])?.toLongOrNull() ?: return RealMeetingResult.Unavailable
            val expiresRaw = positive(fields["expiresAtMillis"])?.toLongOrNull() ?: return RealMeetingResult.Unavailable
            val now = System.currentTimeMillis()
            val serverDate = if (newWire) r.serverDateMillis else null
            // The server Date is required only for renewable answers over a secure transport; when
            // present it must be in range and the exchange must have been short and recent.
            if (newWire && session.transport.secure && serverDate == null) return RealMeetingResult.Unavailable
            // The date range and both 5-second windows bound how far the derived reference time
            // can drift.
            if (serverDate != null && (serverDate !in 1..9_007_199_254_730_000L || r.requestDurationMillis !in 0..5_000 || now - r.receivedAtMillis !in 0..5_000)) return RealMeetingResult.Unavailable
            // Estimate server time from the Date header plus the measured delays; without a Date
            // the local clock is used.
            val referenceTime = serverDate?.let { it + 1_000L + r.requestDurationMillis + (now - r.receivedAtMillis) } ?: now
            val offset = now - referenceTime
            // Non-renewable answers must carry that exact sdkAppId. Both timestamps must be whole
            // seconds, the reference must fall in [issued, expires), and since the span is
            // 1..60_000 ms the real range is 1 to 60 whole seconds.
            if (!(if (newWire) sdkAppId > 0 else sdkAppId == 1_600_165_336) || roomId <= 0 || issuedRaw % 1_000L != 0L || expiresRaw % 1_000L != 0L ||
                issuedRaw > referenceTime || expiresRaw <= referenceTime || issuedRaw > 9_007_199_254_740_991L || expiresRaw > 9_007_199_254_740_991L ||
                expiresRaw - issuedRaw !in 1..60_000) return RealMeetingResult.Unavailable
            // getValue cannot miss here because the exact key-set check already required these
            // keys.
            val meetingId = fields.getValue("meetingId"); val mediaUserId = fields.getValue("mediaUserId"); val title = fields.getValue("title")
            // Title length is measured in UTF-8 bytes, and any character below code 32 or equal to
            // 127 is rejected.
            if (!id.matches(meetingId) || !mediaId.matches(mediaUserId) || !LocalSessionProtocol.wellFormed(title) || title.isBlank() || title.toByteArray().size > 256 || title.any { it.code < 32 || it.code == 127 }) return RealMeetingResult.Unavailable
            if (fields["mayUseMicrophone"] !in setOf("0", "1") || fields["mayShareScreen"] !in setOf("0", "1") || !token(fields.getValue("userSig")) || !token(fields.getValue("privateMapKey"))) return RealMeetingResult.Unavailable
            val next = if (!newWire) null else {
                val leaseRevision = positive(fields["revision"])?.toLongOrNull() ?: return RealMeetingResult.Unavailable
                val leaseVersion = positive(fields["leaseVersion"])?.toLongOrNull() ?: return RealMeetingResult.Unavailable
                val leaseExpires = positive(fields["leaseExpiresAtMillis"])?.toLongOrNull() ?: return RealMeetingResult.Unavailable
                val renewAfter = positive(fields["renewAfterMillis"])?.toLongOrNull() ?: return RealMeetingResult.Unavailable
                // Example: issued 1_000_000 and expires 1_060_000 allow leaseExpires up to
                // 1_031_000, and renewAfter must fall strictly between the reference time and
                // leaseExpires.
                if (r.cacheControl != "no-store" || fields["lifecycleVersion"] != "1" ||
                    leaseRevision > 9_007_199_254_740_991L || leaseVersion > 9_007_199_254_740_991L ||
                    leaseExpires > expiresRaw || leaseExpires <= referenceTime || leaseExpires - issuedRaw > 31_000 ||
                    renewAfter <= referenceTime || renewAfter >= leaseExpires
                ) return RealMeetingResult.Unavailable
                val leaseId = fields.getValue("leaseId"); val authVersion = fields.getValue("authVersion"); val sessionNonce = fields.getValue("sessionNonce")
                if (!listOf(leaseId, authVersion, sessionNonce).all { id.matches(it) }) return RealMeetingResult.Unavailable
                // Lease times are shifted by the offset so renew() can compare them with the local
                // clock directly.
                MeetingLease(locator, meetingId, sdkAppId, roomId, mediaUserId, leaseId, leaseVersion, leaseRevision, leaseExpires + offset, renewAfter + offset, authVersion, sessionNonce, fields["mayUseMicrophone"] == "1", fields["mayShareScreen"] == "1")
            }
            // A renewal must bump leaseVersion by exactly one, keep every identity and permission
            // field, not lower the revision, and extend expiry strictly. Any mismatch is Denied,
            // not Unavailable.
            if (expected != null && (next == null || now >= expected.leaseExpiresAtMillis || next.leaseVersion != expected.leaseVersion + 1 || next.leaseId != expected.leaseId || next.meetingId != expected.meetingId || next.sdkAppId != expected.sdkAppId || next.roomId != expected.roomId || next.mediaUserId != expected.mediaUserId || next.authVersion != expected.authVersion || next.sessionNonce != expected.sessionNonce || next.mayUseMicrophone != expected.mayUseMicrophone || next.mayShareScreen != expected.mayShareScreen || next.revision < expected.revision || next.leaseExpiresAtMillis <= expected.leaseExpiresAtMillis)) return RealMeetingResult.Denied
            // lifecycleVersion is kept only as 1 or null; any other value was already rejected.
            val authz = RealMeetingAuthorization(
                session, locator, meetingId, title, sdkAppId, roomId, mediaUserId, issuedRaw + offset, expiresRaw + offset,
                fields["mayUseMicrophone"] == "1", fields["mayShareScreen"] == "1", RealMeetingCredentials(fields.getValue("userSig"), fields.getValue("privateMapKey")),
                if (fields["lifecycleVersion"] == "1") 1 else null, next)
            // An authorization that no longer matches the session is discarded.
            if (!authz.matches(session)) { authz.discard(); RealMeetingResult.Denied } else RealMeetingResult.Allowed(authz)
        } catch (_: Exception) { if (!session.hasLiveCookie) RealMeetingResult.Denied else RealMeetingResult.Unavailable }
    }

    companion object {
        /**
         * Shared pattern for meetingId, leaseId, authVersion and sessionNonce.
         */
        private val id = Regex("[A-Za-z0-9_-]{1,128}")
        private val mediaId = Regex("[A-Za-z0-9_-]{1,32}")
        /**
         * The 17 keys every allowed answer must contain exactly.
         */
        private val keys = setOf("v", "scope", "outcome", "mode", "principalId", "locator", "meetingId", "title", "sdkAppId", "roomId", "mediaUserId", "userSig", "privateMapKey", "issuedAtMillis", "expiresAtMillis", "mayUseMicrophone", "mayShareScreen")
        /**
         * Credentials are 16 to 2048 characters from letters, digits, '*', '_' and '-', and may
         * not start with MOCK_ONLY_.
         */
        private fun token(v: String): Boolean = !v.startsWith("MOCK_ONLY_") && v.matches(Regex("[A-Za-z0-9*_-]{16,2048}"))
        /**
         * Returns the string unchanged when it is a positive decimal of up to 16 digits, otherwise
         * null, so callers can chain the numeric parse with ?:.
         */
        private fun positive(v: String?): String? = v?.takeIf { it.matches(Regex("[1-9][0-9]{0,15}")) }
        /**
         * The locator is capped at 512 UTF-8 bytes, must not be blank, and may not contain control
         * characters.
         */
        private fun validLocator(v: String): Boolean = LocalSessionProtocol.wellFormed(v) && v.toByteArray().size <= 512 && v.isNotBlank() && v.all { it.code >= 32 && it.code != 127 }
    }
}
