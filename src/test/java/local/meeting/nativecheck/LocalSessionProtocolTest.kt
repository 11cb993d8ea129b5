/*
 * Checks the parsing rules of LocalSessionProtocol and the endpoint rules of
 * ServiceEndpoint.diagnostic. A JDK HttpServer on a loopback port chosen by the system answers
 * every path with whatever body and Content-Type the test last stored. answer() sets both and runs
 * one exchange through the diagnostic endpoint, so each test controls the exact bytes the parser
 * sees. The cookie and endpoint checks call their functions directly and do not use the server.
 */
package local.meeting.nativecheck

import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import java.net.InetAddress
import java.net.InetSocketAddress

/** The parser rules that sign-in and every client rest on. */
class LocalSessionProtocolTest {
    private var contentType = "application/x-www-form-urlencoded; charset=utf-8"
    private var body = ""
    /**
     * Port 0 lets the system pick a free port, which is read back through http.address.port. A
     * backlog of 0 takes the default.
     */
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        // The handler reads body and contentType when a request arrives, not when the context is
        // created. Setting them in answer() therefore changes what the next exchange receives.
        createContext("/") { exchange ->
            val data = body.toByteArray()
            exchange.responseHeaders.add("Content-Type", contentType)
            // The declared length is the UTF-8 byte count from toByteArray, not the character
            // count, so bodies with non-ASCII text are framed correctly.
            exchange.sendResponseHeaders(200, data.size.toLong())
            exchange.responseBody.use { it.write(data) }
        }
        start()
    }
    private val endpoint = ServiceEndpoint.diagnostic("http://127.0.0.1:${http.address.port}")

    @After fun stop() = http.stop(0)

    /**
     * Stores the body and type before calling exchange, so the handler serves them to this
     * request. Parsing failures surface as the exception or null that the tests assert.
     */
    private fun answer(raw: String, type: String = contentType): LocalSessionResponse? {
        body = raw
        contentType = type
        return LocalSessionProtocol.exchange(endpoint, "/v1/display-accounts", "", LocalSessionProtocol.headers(null))
    }

    @Test fun bodySplitsIntoDecodedPairs() {
        assertEquals(mapOf("v" to "1", "scope" to "LOCAL_TEST", "text" to "a b\u4f1a"), answer("v=1&scope=LOCAL_TEST&text=a+b%E4%BC%9A")?.fields)
    }

    /**
     * Three malformed shapes: a name given twice, an empty name, and a pair with no equals sign.
     * Each makes exchange throw rather than return null.
     */
    @Test fun repeatedOrEmptyNamesAreRefused() {
        assertThrows(IllegalStateException::class.java) { answer("v=1&v=1") }
        assertThrows(IllegalStateException::class.java) { answer("v=1&=2") }
        assertThrows(IllegalStateException::class.java) { answer("v=1&scope") }
    }

    @Test fun otherContentTypeIsRefused() {
        // A wrong Content-Type yields null instead of an exception, unlike the malformed bodies
        // above.
        assertNull(answer("v=1", "text/plain"))
    }

    @Test fun bodyOverTheCeilingIsRefused() {
        // The body is 2 + 4095 = 4097 bytes long. The test requires that a body of this length is
        // refused with an exception.
        assertThrows(IllegalStateException::class.java) { answer("v=" + "1".repeat(4095)) }
    }

    @Test fun loginCookieNeedsExactlyItsAttributes() {
        val good = "meeting_local_session=abc; Path=/; HttpOnly; SameSite=Strict"
        // Only the name=value part is returned. The attributes must be exactly Path=/, HttpOnly
        // and SameSite=Strict, and Secure is accepted only when secure is true.
        assertEquals("meeting_local_session=abc", LocalSessionProtocol.loginCookie(listOf(good)))
        assertEquals("meeting_local_session=abc", LocalSessionProtocol.loginCookie(listOf("$good; Secure"), secure = true))
        // Each refused header breaks one rule: SameSite absent, an extra Max-Age, a repeated Path,
        // an empty attribute, a different Path, or a different cookie name.
        listOf(
            "meeting_local_session=abc; Path=/; HttpOnly",
            "meeting_local_session=abc; Path=/; HttpOnly; SameSite=Strict; Max-Age=60",
            "meeting_local_session=abc; Path=/; Path=/; HttpOnly; SameSite=Strict",
            "meeting_local_session=abc; Path=/; ; HttpOnly; SameSite=Strict",
            "meeting_local_session=abc; Path=/a; HttpOnly; SameSite=Strict",
            "other=abc; Path=/; HttpOnly; SameSite=Strict",
        ).forEach { assertNull(it, LocalSessionProtocol.loginCookie(listOf(it))) }
        // When secure is requested, a header without Secure is refused.
        assertNull(LocalSessionProtocol.loginCookie(listOf(good), secure = true))
        // Two Set-Cookie values are refused even when both are identical.
        assertNull(LocalSessionProtocol.loginCookie(listOf(good, good)))
    }

    @Test fun diagnosticRootIsPlainHttpOnTheLoopbackHost() {
        // A trailing slash is dropped from the origin.
        assertEquals("http://127.0.0.1:8080", ServiceEndpoint.diagnostic("http://127.0.0.1:8080/").origin)
        listOf("https://127.0.0.1:8080", "http://localhost:8080", "http://127.0.0.1:8080/x", "http://127.0.0.1").forEach {
            assertThrows(it, IllegalArgumentException::class.java) { ServiceEndpoint.diagnostic(it) }
        }
    }
}
