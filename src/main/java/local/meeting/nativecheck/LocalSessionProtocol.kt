/*
 * Builds form-encoded requests to a local session service and turns its replies into checked
 * values. login encodes the account and optional password with form and sends them through
 * exchange. It maps the reply to a LocalLoginKind and accepts a session only when loginCookie
 * approves the single Set-Cookie header. exchange and get both feed the private request, which
 * opens one connection per call, applies timeouts and size ceilings, and parses the body into
 * ordered fields with formComponent. A failed check inside request throws, and login reports that
 * as UNKNOWN.
 */
package local.meeting.nativecheck

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.CookieHandler
import java.net.HttpURLConnection
import java.net.URI
import java.net.URISyntaxException
import java.net.URLEncoder
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.LinkedHashMap
import java.util.Locale
import java.util.TimeZone
import javax.net.ssl.HttpsURLConnection

internal object LocalSessionProtocol {
  /**
   * Returns false when the string holds an unpaired surrogate, because a strict UTF-8 encoder
   * reports it instead of substituting; an empty string yields true.
   */
  fun wellFormed(value: String): Boolean = try {
    StandardCharsets.UTF_8.newEncoder()
      .onMalformedInput(CodingErrorAction.REPORT)
      .onUnmappableCharacter(CodingErrorAction.REPORT)
      .encode(CharBuffer.wrap(value))
    true
  } catch (e: Exception) {
    false
  }

  fun checkedRoot(endpoint: String): URI = URI(endpoint)
    .also { require(it.scheme == "http" && it.host == "127.0.0.1" && it.port in 1..65535 && it.userInfo == null && it.query == null && it.fragment == null && it.path in listOf("", "/")) }

  fun headers(cookie: String?): Map<String, String> = cookie
    ?.let { mapOf("X-Local-Session-Client" to "1", "Cookie" to it) }
    ?: mapOf("X-Local-Session-Client" to "1")

  /**
   * URLEncoder turns a space into '+' and '&' into %26, so account "12 34" becomes account=12+34;
   * pairs keep the map's iteration order.
   */
  fun form(values: Map<String, String>): String = values.entries.joinToString("&") {
    URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8")
  }

  /**
   * Reverses form encoding strictly: '+' becomes a space, each %XY becomes one byte, and the bytes
   * must decode as UTF-8. A '%' without two following hex digits or a non-ASCII raw character
   * fails a check. For example "a%C3%A9" gives "aé", while a lone "%C3" makes the decoder throw
   * CharacterCodingException.
   */
  @Throws(CharacterCodingException::class)
  private fun formComponent(raw: String): String {
    val output = ByteArrayOutputStream(raw.length)
    var index = 0
    while (index < raw.length) when (val char = raw[index++]) {
      '+' -> output.write(' '.code)
      '%' -> {
        check(index + 1 < raw.length)
        val high = raw[index++].digitToIntOrNull(16)
        val low = raw[index++].digitToIntOrNull(16)
        check(high != null && low != null)
        output.write(high * 16 + low)
      }
      else -> { check(char.code in 0..127); output.write(char.code) }
    }
    return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(output.toByteArray())).toString()
  }

  /**
   * loginAccount passes a null password, which limits the account to exactly six digits.
   */
  fun login(endpoint: String, rawAccount: String, rawPassword: String): LocalLoginObservation = login(ServiceEndpoint.diagnostic(endpoint), rawAccount, rawPassword)
  fun loginAccount(endpoint: ServiceEndpoint, rawAccount: String): LocalLoginObservation = login(endpoint, rawAccount, null)

  fun login(endpoint: ServiceEndpoint, rawAccount: String, rawPassword: String?): LocalLoginObservation {
    // Malformed text or a non-six-digit account-only login is DENIED without contacting the
    // service.
    if (!wellFormed(rawAccount) || (rawPassword == null && !rawAccount.matches(Regex("[0-9]{6}"))) || rawPassword != null && !wellFormed(rawPassword)) return LocalLoginObservation(LocalLoginKind.DENIED)
    return try {
      val body = form(if (rawPassword == null) mapOf("account" to rawAccount) else mapOf("account" to rawAccount, "password" to rawPassword))
      val response = exchange(endpoint, "/v1/local-session/login", body, headers(null))
      val fields = response?.fields
      // An error reply counts as DENIED only with exactly v=1, scope LOCAL_TEST and outcome DENIED
      // or INVALID; any other error reply becomes UNKNOWN below.
      if (response != null && response.status in listOf(400, 403) && fields != null && fields.keys == setOf("v", "scope", "outcome") && fields["scope"] == "LOCAL_TEST" && fields["v"] == "1" && fields["outcome"] in listOf("DENIED", "INVALID")) return LocalLoginObservation(LocalLoginKind.DENIED)

      // An account-only login must come back AUTHENTICATED; PASSWORD_CHANGE_REQUIRED without a
      // password is UNKNOWN.
      if (response == null || response.status != 200 || fields == null || fields.keys != setOf("v", "scope", "principalId", "outcome") || fields["scope"] != "LOCAL_TEST" || fields["v"] != "1" || fields["outcome"] !in listOf("AUTHENTICATED", "PASSWORD_CHANGE_REQUIRED") || (rawPassword == null && fields["outcome"] != "AUTHENTICATED") || !fields["principalId"].orEmpty().matches(Regex("[A-Za-z0-9_-]{1,128}"))) return LocalLoginObservation(LocalLoginKind.UNKNOWN)
      // Even an accepted body is UNKNOWN unless loginCookie accepts the cookie; the secure flag
      // decides whether Secure is demanded.
      loginCookie(response.setCookies, endpoint.secure)?.let {
        LocalLoginObservation(if (fields["outcome"] == "AUTHENTICATED") LocalLoginKind.BUSINESS else LocalLoginKind.CHANGE_REQUIRED, fields["principalId"], it)
      } ?: LocalLoginObservation(LocalLoginKind.UNKNOWN)
    } catch (e: Exception) {
      LocalLoginObservation(LocalLoginKind.UNKNOWN)
    }
  }

  /**
   * Returns the name=value part of the only Set-Cookie header, or null for zero or several
   * headers. "meeting_local_session=abc; Path=/; HttpOnly; SameSite=Strict" returns
   * "meeting_local_session=abc", but adding Max-Age returns null.
   */
  internal fun loginCookie(headers: List<String>, secure: Boolean = false): String? {
    val parsed = headers.singleOrNull()?.split(';')?.map { it.trim() } ?: return null
    val cookie = parsed.firstOrNull()?.takeIf { it.startsWith("meeting_local_session=") } ?: return null
    val value = cookie.substringAfter('=').takeIf {
      it.isNotEmpty() && it.length <= 1024 && it.all { char -> char in '!'..'~' && char !in listOf('"', ',', ';', '\\') }
    } ?: return null
    val attributes = mutableMapOf<String, String?>()
    parsed.drop(1).forEach {
      // An empty attribute, as from a trailing ';', rejects the whole header.
      if (it.isEmpty()) return null
      val name = it.substringBefore('=').lowercase(Locale.ROOT)
      // Repeated attributes are rejected, also those without a value.
      if (name in attributes) return null
      // A bare attribute is stored as null, so "HttpOnly=" (empty value) is told apart from
      // "HttpOnly".
      attributes[name] = if ('=' in it) it.substringAfter('=') else null
    }
    val expectedAttributes = setOf("path", "httponly", "samesite") + if (secure) setOf("secure") else emptySet()
    // Attribute names were lowercased, so HTTPONLY matches, but Path must be exactly "/" and
    // HttpOnly and Secure may carry no '='.
    if (attributes.keys != expectedAttributes || (secure && attributes["secure"] != null) || attributes["path"] != "/" || attributes["httponly"] != null || !attributes["samesite"].equals("Strict", ignoreCase = true)) return null
    return cookie
  }

  @Throws(IOException::class, URISyntaxException::class)
  fun exchange(endpoint: String, path: String, body: String, headers: Map<String, String>): LocalSessionResponse? = exchange(ServiceEndpoint.diagnostic(endpoint), path, body, headers)

  @Throws(IOException::class, URISyntaxException::class)
  fun exchange(endpoint: ServiceEndpoint, path: String, body: String, headers: Map<String, String>): LocalSessionResponse? = request(endpoint, path, null, body, headers)
  @Throws(IOException::class, URISyntaxException::class)
  fun get(endpoint: String, path: String, query: String?, headers: Map<String, String>): LocalSessionResponse? = get(ServiceEndpoint.diagnostic(endpoint), path, query, headers)
  @Throws(IOException::class, URISyntaxException::class)
  fun get(endpoint: ServiceEndpoint, path: String, query: String?, headers: Map<String, String>): LocalSessionResponse? = request(endpoint, path, query, null, headers)

  @Throws(IOException::class, URISyntaxException::class)
  private fun request(
    endpoint: ServiceEndpoint,
    path: String,
    query: String?,
    body: String?,
    headers: Map<String, String>,
  ): LocalSessionResponse? {
    // With no process-wide CookieHandler, the platform does not store or replay cookies, so they
    // travel only in the explicit Cookie header.
    check(CookieHandler.getDefault() == null)
    val started = System.nanoTime()
    val root = endpoint.root
    // Only scheme, host and port come from the root; this URI constructor quotes illegal
    // characters in path and query.
    val connection = URI(root.scheme, null, root.host, root.port, path, query, null).toURL().openConnection() as HttpURLConnection
    try {
      check(!endpoint.secure || connection is HttpsURLConnection)
      connection.requestMethod = if (body == null) "GET" else "POST"
      // Without following redirects a 3xx reply falls outside the accepted ranges below and yields
      // null.
      connection.instanceFollowRedirects = false
      connection.connectTimeout = 1500
      connection.readTimeout = 2500
      headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
      // Set after the caller's headers, so it overrides any Accept they passed.
      connection.setRequestProperty("Accept", "application/x-www-form-urlencoded")
      if (body != null) {
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8")
        // Form output is ASCII after URLEncoder; the body is capped at 4096 bytes and sent with a
        // fixed length.
        val data = body.toByteArray(StandardCharsets.US_ASCII)
        check(data.size <= 4096)
        connection.doOutput = true
        connection.setFixedLengthStreamingMode(data.size)
        connection.outputStream.use { it.write(data) }
      }
      val status = connection.responseCode
      // Replies that fail these header checks return null rather than throwing.
      if (endpoint.secure && connection.getHeaderField("Cache-Control") != "no-store") return null
      if (status !in 200..299 && status !in 400..599) return null
      val contentType = connection.contentType.orEmpty()
      if (!contentType.matches(Regex("""application/x-www-form-urlencoded(?:;\s*charset=utf-8)?""", RegexOption.IGNORE_CASE)) || connection.getHeaderField("Content-Encoding") != null) return null
      val output = ByteArrayOutputStream()
      (if (status >= 400) connection.errorStream else connection.inputStream)?.use {
        val chunk = ByteArray(512)
        while (true) {
          val count = it.read(chunk)
          if (count < 0) break
          // The listed meeting and invitation paths allow 16,384 bytes, others 4096; checking
          // before each append means a 4097-byte login reply throws.
          val ceiling = if (
            path.startsWith("/v1/meeting-text/") ||
            path in listOf(
              "/v1/meetings/plans",
              "/v1/meetings/management",
              "/v1/meetings/manage",
              "/v1/meetings/controls",
              "/v1/meetings/real-lookup",
              "/v1/meetings/lease-renew",
              "/v1/meetings/state",
              "/v1/meeting-invitations",
              "/v1/meeting-invitations/receipt",
              "/v1/meeting-invitations/send",
              "/v1/meeting-invitations/decide",
            )
          ) 16_384 else 4096
          check(output.size() + count <= ceiling)
          output.write(chunk, 0, count)
        }
      } ?: return null
      if (connection.contentLength >= 0 && connection.contentLength != output.size()) return null
      val data = output.toByteArray()
      // Bytes are signed, so this rejects any byte of 128 or more.
      check(data.all { it >= 0 })
      // Every pair needs exactly one '=', a non-empty name and a name not seen before.
      val fields = LinkedHashMap<String, String>()
      // An empty body splits into one pair with no '=' and fails; "a=1&a=2" fails on the repeated
      // name.
      String(data, StandardCharsets.US_ASCII).split('&').forEach { raw ->
        check(raw.count { it == '=' } == 1)
        val name = formComponent(raw.substringBefore('='))
        val value = formComponent(raw.substringAfter('='))
        check(name.isNotEmpty() && fields.put(name, value) == null)
      }
      val setCookies = connection.headerFields.filterKeys { it.equals("Set-Cookie", true) }.values.flatMap { it.orEmpty() }
      // serverMillis is set only when exactly one Date header parses strictly in GMT form and the
      // pattern consumes the whole value.
      val serverMillis = connection.headerFields.filterKeys { it.equals("Date", true) }.values.flatMap { it.orEmpty() }.singleOrNull()?.let { value ->
        val position = ParsePosition(0)
        SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).apply {
          isLenient = false
          timeZone = TimeZone.getTimeZone("GMT")
        }.parse(value, position)?.takeIf {
          position.index == value.length
        }?.time
      }
      // Elapsed time rounds up to whole milliseconds, so 1,000,001 ns becomes 2 ms.
      return LocalSessionResponse(
        status,
        fields,
        setCookies,
        connection.getHeaderField("Cache-Control"),
        serverMillis,
        System.currentTimeMillis(),
        ((System.nanoTime() - started + 999_999) / 1_000_000),
      )
    } finally {
      connection.disconnect()
    }
  }
}
