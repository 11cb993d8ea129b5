// Auth endpoints of the server stand-in (stands in for the meeting server's local sessions):
// login, logout, password change, keepalive and the display accounts of principal ids.
package local.meeting.stubserver

private val DENIED: StubResponse get() = reply(403, "outcome" to "DENIED")
private val INVALID: StubResponse get() = reply(400, "outcome" to "INVALID")
private val ID = Regex("[A-Za-z0-9_-]{1,128}")

fun StubServer.installAuth() {
    // Cookies of logins that must change their password first: cookie value to login account.
    // They open no business session; only POST /v1/local-session/password takes them.
    val changeSessions = HashMap<String, String>()

    route("POST", "/v1/local-session/login") { request ->
        val number = request.f("account") ?: return@route INVALID
        val password = request.f("password")
        synchronized(lock) {
            val account = accounts[number] ?: return@route DENIED
            // Account-only login is for accounts without a pending change; a password login
            // needs the account's password.
            val allowed = if (password == null) !account.mustChangePassword else password == account.password
            if (!allowed) return@route DENIED
            val cookie = token()
            if (account.mustChangePassword) changeSessions[cookie] = number else sessions[cookie] = account.principalId
            StubResponse(
                200,
                reply(200, "principalId" to account.principalId,
                    "outcome" to if (account.mustChangePassword) "PASSWORD_CHANGE_REQUIRED" else "AUTHENTICATED").fields,
                "meeting_local_session=$cookie; Path=/; HttpOnly; SameSite=Strict",
            )
        }
    }

    route("POST", "/v1/local-session/logout") { request ->
        val cookie = request.sessionId ?: return@route DENIED
        synchronized(lock) {
            if (sessions.remove(cookie) == null && changeSessions.remove(cookie) == null) return@route DENIED
        }
        ok("outcome" to "LOGGED_OUT")
    }

    route("POST", "/v1/local-session/password") { request ->
        val newPassword = request.f("newPassword")
        if (newPassword.isNullOrEmpty() || '\u0000' in newPassword || newPassword.toByteArray().size > 1024) return@route INVALID
        synchronized(lock) {
            val number = request.sessionId?.let { changeSessions.remove(it) } ?: return@route DENIED
            val account = accounts.getValue(number)
            if (!account.mustChangePassword || newPassword == account.password) return@route DENIED
            account.password = newPassword
            account.mustChangePassword = false
            // Every other pending change login of the account ends with the change.
            changeSessions.values.removeAll { it == number }
        }
        ok("outcome" to "PASSWORD_CHANGED")
    }

    route("POST", "/v1/local-session/keepalive") { request ->
        if (request.principalId == null) DENIED else ok("outcome" to "SESSION_CURRENT")
    }

    route("POST", "/v1/display-accounts") { request ->
        val principal = request.principalId ?: return@route DENIED
        val meetingId = request.f("meetingId") ?: return@route INVALID
        val count = request.f("count")?.toIntOrNull()?.takeIf { it in 1..128 } ?: return@route INVALID
        val targets = (0 until count).map { request.f("target$it") ?: return@route INVALID }
        if (targets.any { !it.matches(ID) } || targets.toSet().size != count || request.form.size != count + 2) return@route INVALID
        val answers = synchronized(lock) {
            targets.flatMapIndexed { i, id -> listOf("target$i" to id, "account$i" to accountOf(id)?.account.orEmpty()) }
        }
        ok("outcome" to "DISPLAY_ACCOUNTS", "principalId" to principal, "meetingId" to meetingId, "count" to count, *answers.toTypedArray())
    }
}
