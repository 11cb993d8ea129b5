// Stand-in for the meeting server that the app talks to: a small in-memory HTTP server on 127.0.0.1.
// It speaks the app's form protocol (application/x-www-form-urlencoded answers with v=1 and
// scope=LOCAL_TEST, Cache-Control: no-store) and keeps all state in this process.
// Each area registers its endpoints in a file of its own (install* below).
package local.meeting.stubserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.SecureRandom
import java.util.Properties
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

class StubRequest(
    val method: String,
    val path: String,
    val query: Map<String, String>,
    val form: Map<String, String>,
    val headers: Map<String, List<String>>,
    val sessionId: String?,
    val principalId: String?,
) {
    fun q(name: String): String? = query[name]
    fun f(name: String): String? = form[name]
}

class StubResponse(val status: Int, val fields: List<Pair<String, String>>, val setCookie: String? = null)

/** An answer with the common fields v=1 and scope=LOCAL_TEST first; null values are left out. */
fun reply(status: Int, vararg fields: Pair<String, Any?>): StubResponse =
    StubResponse(status, listOf("v" to "1", "scope" to "LOCAL_TEST") + fields.mapNotNull { (k, v) -> v?.let { k to it.toString() } })

fun ok(vararg fields: Pair<String, Any?>): StubResponse = reply(200, *fields)

/** 401 for a request without a live session. */
val unauthenticated: StubResponse get() = reply(401, "outcome" to "UNAUTHENTICATED")

fun encodeForm(fields: List<Pair<String, String>>): String =
    fields.joinToString("&") { URLEncoder.encode(it.first, "UTF-8") + "=" + URLEncoder.encode(it.second, "UTF-8") }

fun decodeForm(raw: String?): Map<String, String> =
    raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }

/** One seeded account: the six-digit login account, its principal id and, optionally, a password. */
class StubAccount(val account: String, val principalId: String, var password: String?, var mustChangePassword: Boolean)

class StubServer(port: Int = 0, seed: Properties = defaultSeed()) {
    private val random = SecureRandom()
    private val routes = ConcurrentHashMap<String, (StubRequest) -> StubResponse>()
    private val prefixRoutes = ConcurrentHashMap<String, (StubRequest) -> StubResponse>()
    private val http: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** Accounts by six-digit login account, from the seed file. */
    val accounts: Map<String, StubAccount>
    /** Accepted contact pairs of the seed file, in their order: principal id to the ids of its contacts. */
    val contacts: Map<String, List<String>>
    /** Live sessions: session cookie value to principal id. */
    val sessions = ConcurrentHashMap<String, String>()
    /** Meetings by meeting id (StubMeetings.kt). */
    val meetings = ConcurrentHashMap<String, StubMeeting>()
    /** A lock that every area takes while it reads or changes its state. */
    val lock = Any()

    init {
        accounts = seed.stringPropertyNames().filter { it.startsWith("account.") }.sorted().associate { key ->
            val number = key.removePrefix("account.")
            val parts = seed.getProperty(key).split(',').map { it.trim() }
            number to StubAccount(number, parts[0], parts.getOrNull(1)?.takeIf { it.isNotEmpty() }, parts.getOrNull(2) == "change")
        }
        val pairs = mutableMapOf<String, MutableList<String>>()
        seed.getProperty("contacts").orEmpty().split(';').filter { it.isNotBlank() }.forEach { pair ->
            val (a, b) = pair.split(',').map { it.trim() }
            pairs.getOrPut(a) { mutableListOf() }.add(b)
            pairs.getOrPut(b) { mutableListOf() }.add(a)
        }
        contacts = pairs
        http.executor = Executors.newCachedThreadPool { Thread(it, "stub-server").apply { isDaemon = true } }
        http.createContext("/") { exchange -> handle(exchange) }
        installAuth(); installContacts(); installPrivateChat(); installChatControl()
        installMeetings(); installPlanning(); installInvitations(); installMeetingText()
    }

    val port: Int get() = http.address.port
    val origin: String get() = "http://127.0.0.1:$port"

    fun accountOf(principalId: String): StubAccount? = accounts.values.firstOrNull { it.principalId == principalId }

    /** A fresh random token of [bytes] random bytes, as URL-safe text. */
    fun token(bytes: Int = 18): String = ByteArray(bytes).also(random::nextBytes)
        .joinToString("") { "%02x".format(it) }

    fun route(method: String, path: String, handler: (StubRequest) -> StubResponse) { routes["$method $path"] = handler }

    /** A handler for every path below [prefix] (for example "/v1/contact-requests/operations/"). */
    fun routePrefix(method: String, prefix: String, handler: (StubRequest) -> StubResponse) { prefixRoutes["$method $prefix"] = handler }

    fun start(): StubServer = apply { http.start() }
    fun stop() = http.stop(0)

    private fun handle(exchange: HttpExchange) {
        exchange.use {
            val uri = exchange.requestURI
            val body = exchange.requestBody.readBytes().toString(Charsets.US_ASCII)
            val cookie = exchange.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }.map { it.trim() }
                .firstOrNull { it.startsWith("meeting_local_session=") }?.substringAfter('=')
            val request = StubRequest(
                exchange.requestMethod, uri.path, decodeForm(uri.rawQuery), decodeForm(body),
                exchange.requestHeaders.toMap(), cookie, cookie?.let { sessions[it] },
            )
            val key = "${request.method} ${request.path}"
            val handler = routes[key] ?: prefixRoutes.entries.filter { key.startsWith(it.key) }.maxByOrNull { it.key.length }?.value
            val response = try {
                handler?.invoke(request) ?: reply(404, "outcome" to "NOT_FOUND")
            } catch (e: Exception) {
                reply(500, "outcome" to "ERROR")
            }
            val data = encodeForm(response.fields).toByteArray(Charsets.US_ASCII)
            exchange.responseHeaders.add("Content-Type", "application/x-www-form-urlencoded; charset=utf-8")
            exchange.responseHeaders.add("Cache-Control", "no-store")
            response.setCookie?.let { exchange.responseHeaders.add("Set-Cookie", it) }
            exchange.sendResponseHeaders(response.status, if (data.isEmpty()) -1 else data.size.toLong())
            if (data.isNotEmpty()) exchange.responseBody.write(data)
        }
    }

    companion object {
        /** The port of the shipped deployment setting (src/main/assets/deployment.properties). */
        const val DEFAULT_PORT = 18480

        fun defaultSeed(): Properties = Properties().apply {
            StubServer::class.java.getResourceAsStream("/seed.properties")?.use { load(it.reader(Charsets.UTF_8)) }
                ?: java.io.File("stubs/server/seed.properties").reader(Charsets.UTF_8).use { load(it) }
        }

        @Volatile private var shared: StubServer? = null

        /** The one server of this process at the shipped port, started on first use. */
        @Synchronized
        fun shared(): StubServer = shared ?: StubServer(DEFAULT_PORT).start().also { shared = it }

        @JvmStatic
        fun main(args: Array<String>) {
            val server = StubServer(args.firstOrNull()?.toInt() ?: DEFAULT_PORT).start()
            println("stub server listening on ${server.origin}")
            Thread.currentThread().join()
        }
    }
}
