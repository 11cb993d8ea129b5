/*
 * Requests a six-digit account for each id in a batch from /v1/display-accounts and returns the
 * non-empty ones keyed by id. It returns null when the input, the session or any part of the reply
 * fails a check, and also on any exception.
 */
package local.meeting.nativecheck

class DisplayAccountsClient(private val session: LocalRequestSession) {
    /**
     * Only a live-cookie session with 1 to 128 distinct ids, each 1 to 128 letters, digits,
     * underscores or hyphens, reaches the network.
     */
    fun load(ids: List<String>, meetingId: String = ""): Map<String, String>? {
        if (!(session.hasLiveCookie && ids.size in 1..128 && ids.distinct().size == ids.size &&
            ids.all { it.matches(Regex("[A-Za-z0-9_-]{1,128}")) })
        ) return null
        return try {
            // Ids go out as indexed fields, so ["a","b"] becomes count=2, target0=a, target1=b.
            val body = LocalSessionProtocol.form(buildMap {
                put("meetingId", meetingId); put("count", ids.size.toString())
                ids.forEachIndexed { i, id -> put("target$i", id) }
            })
            val response = LocalSessionProtocol.exchange(
                session.transport, "/v1/display-accounts", body, session.requestHeaders(),
            )
            response ?: return null
            // The reply must carry exactly this key set, for example ten keys for two ids.
            val keys = buildSet {
                addAll(listOf("v", "scope", "outcome", "principalId", "meetingId", "count"))
                ids.indices.forEach { i -> add("target$i"); add("account$i") }
            }
            val f = response.fields
            if (!session.hasLiveCookie || response.status != 200 || response.setCookies.isNotEmpty() || response.cacheControl != "no-store" || f.keys != keys ||
                f["v"] != "1" || f["scope"] != "LOCAL_TEST" || f["outcome"] != "DISPLAY_ACCOUNTS" ||
                f["principalId"] != session.principalId || f["meetingId"] != meetingId || f["count"] != ids.size.toString()
            ) return null
            // Empty accounts are allowed but left out of the result.
            ids.mapIndexedNotNull { i, id ->
                val account = f["account$i"] ?: return null
                if (f["target$i"] != id || (account.isNotEmpty() && !account.matches(Regex("[0-9]{6}")))) return null
                if (account.isNotEmpty()) id to account else null
            }.toMap()
        } catch (_: Exception) { null }
    }
}
