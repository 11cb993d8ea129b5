/*
 * Looks up a meeting by locator and turns the server's reply into a LocalMeetingResult, handing
 * out a LocalMeetingAuthorization only when every field passes strict checks. The session cookie
 * is checked before the request, again after the reply, and inside the exception handler, so a
 * lapsed cookie always yields Denied. An exact three-field reply maps a 403 to Denied and a 503 to
 * NotConfigured. Any other malformed, stale or mismatched reply becomes Unavailable. The checked
 * fields build an authorization that must still match the session before it is returned.
 */
package local.meeting.nativecheck

class LocalMeetingClient(private val session: LocalRequestSession) {
    init {
        // Resolves the transport root eagerly.
        session.transport.root
    }

    /**
     * The locator is checked before any network exchange, so a blank, control-bearing or
     * longer-than-512-UTF-8-byte locator never reaches the server.
     */
    fun lookup(locator: String): LocalMeetingResult {
        if (!session.hasLiveCookie) return LocalMeetingResult.Denied
        if (!validLocator(locator)) return LocalMeetingResult.Unavailable
        return try {
            val response = LocalSessionProtocol.exchange(
                session.transport,
                "/v1/meetings/lookup",
                LocalSessionProtocol.form(mapOf("locator" to locator)),
                session.requestHeaders(),
            )
            // The cookie is rechecked after the exchange, so a session that lost its cookie while
            // the request was in flight reports Denied even when the reply is otherwise
            // acceptable.
            if (!session.hasLiveCookie) return LocalMeetingResult.Denied
            if (response == null) return LocalMeetingResult.Unavailable
            val f = response.fields
            // This special case applies only when the reply has exactly these three keys; any
            // other shape falls through to the full check below.
            if (f.keys == setOf("v", "scope", "outcome") && f["v"] == "1" &&
                f["scope"] == "LOCAL_TEST") {
                if (response.status == 403 &&
                    f["outcome"] in setOf("DENIED", "NO_ACCESS")) return LocalMeetingResult.Denied
                if (response.status == 503 && f["outcome"] == "NOT_CONFIGURED" &&
                    response.setCookies.isEmpty()) return LocalMeetingResult.NotConfigured
            }
            // The key set must equal keys exactly, with lifecycleVersion as the only optional
            // extra, and that field may only be "1". The reply must also echo this session's
            // principal and this locator.
            if (response.status != 200 || response.setCookies.isNotEmpty() ||
                (f.keys != keys && f.keys != keys + "lifecycleVersion") ||
                (f["lifecycleVersion"] != null && f["lifecycleVersion"] != "1") ||
                f["v"] != "1" ||
                f["scope"] != "LOCAL_TEST" || f["outcome"] != "SIMULATED_ALLOWED" ||
                f["mode"] != "SIMULATED" ||
                f["principalId"] != session.principalId || f["locator"] != locator) {
                return LocalMeetingResult.Unavailable
            }
            // positive() accepts one to sixteen digits with no leading zero, so "0" and "007" are
            // rejected. For example, "3000000000" passes the pattern but toIntOrNull returns null,
            // giving Unavailable.
            val sdkAppId = f["sdkAppId"]?.positive()
                ?.toIntOrNull() ?: return LocalMeetingResult.Unavailable
            val roomId = f["roomId"]?.positive()
                ?.toIntOrNull() ?: return LocalMeetingResult.Unavailable
            val issuedAt = f["issuedAtMillis"]?.positive()
                ?.toLongOrNull() ?: return LocalMeetingResult.Unavailable
            val expiresAt = f["expiresAtMillis"]?.positive()?.toLongOrNull()
                ?: return LocalMeetingResult.Unavailable
            val now = System.currentTimeMillis()
            // 9007199254740991 is the largest integer a double represents exactly.
            if (sdkAppId <= 0 || roomId <= 0 || issuedAt > now || expiresAt <= now ||
                issuedAt > 9007199254740991L ||
                expiresAt > 9007199254740991L ||
                expiresAt - issuedAt !in 1..60_000L) {
                return LocalMeetingResult.Unavailable
            }
            // These !! cannot throw, because the exact key-set check above already guarantees that
            // every field in keys is present.
            val meetingId = f["meetingId"]!!
            val mediaUserId = f["mediaUserId"]!!
            val title = f["title"]!!
            // Both IDs use the id pattern, and the title gets the same rules as the locator but
            // with a 256-byte cap. The flags must be exactly "0" or "1", and both credentials must
            // match the mock pattern.
            if (!id.matches(meetingId) || !id.matches(mediaUserId) ||
                !LocalSessionProtocol.wellFormed(title) || title.isBlank() ||
                title.toByteArray(Charsets.UTF_8).size > 256 ||
                title.any { it.code < 0x20 || it.code == 0x7F } ||
                f["mayUseMicrophone"] !in setOf("0", "1") ||
                f["mayShareScreen"] !in setOf("0", "1") ||
                !mock.matches(f["userSig"]!!) ||
                !mock.matches(f["privateMapKey"]!!)) return LocalMeetingResult.Unavailable
            val authorization = LocalMeetingAuthorization(
                session = session,
                locator = locator,
                meetingId = meetingId,
                title = title,
                sdkAppId = sdkAppId,
                roomId = roomId,
                mediaUserId = mediaUserId,
                issuedAtMillis = issuedAt,
                expiresAtMillis = expiresAt,
                mayUseMicrophone = f["mayUseMicrophone"] == "1",
                mayShareScreen = f["mayShareScreen"] == "1",
                credentials = LocalMeetingCredentials(
                    userSig = f["userSig"]!!,
                    privateMapKey = f["privateMapKey"]!!,
                ),
                lifecycleVersion = if (f["lifecycleVersion"] == "1") 1 else null,
            )
            // If the assembled authorization does not match the session, it is discarded rather
            // than returned, and the caller sees Denied.
            if (!authorization.matches(session)) {
                authorization.discard()
                return LocalMeetingResult.Denied
            }
            LocalMeetingResult.Allowed(authorization)
        } catch (e: Exception) {
            // Any exception, including a parse failure, is reported as Denied if the cookie has
            // lapsed, and as Unavailable otherwise.
            if (!session.hasLiveCookie) LocalMeetingResult.Denied
            else LocalMeetingResult.Unavailable
        }
    }

    companion object {
        /**
         * An ID is 1 to 128 ASCII letters, digits, underscores or hyphens.
         */
        private val id = Regex("[A-Za-z0-9_-]{1,128}")
        private val mock = Regex("MOCK_ONLY_[A-Za-z0-9_-]{1,256}")
        private val keys = setOf("v", "scope", "outcome", "mode", "principalId",
            "locator", "meetingId", "title", "sdkAppId", "roomId", "mediaUserId",
            "userSig", "privateMapKey", "issuedAtMillis",
            "expiresAtMillis", "mayUseMicrophone", "mayShareScreen")

        private fun String.positive(): String? =
            takeIf { it.matches(Regex("[1-9][0-9]{0,15}")) }

        private fun validLocator(value: String) =
            LocalSessionProtocol.wellFormed(value) &&
                value.toByteArray(Charsets.UTF_8).size <= 512 && value.isNotBlank() &&
                value.all { it.code >= 0x20 && it.code != 0x7F }
    }
}
