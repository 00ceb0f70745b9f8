/*
 * Tests PinnedHttpModule's request function against a local HTTPS server whose certificate
 * fingerprint is the correct pin. The server is started once for the whole class. Every request it
 * handles is recorded in received, which is cleared before each test, so a test can check exactly
 * what reached the server, including nothing at all. call builds a GET request with the right pin
 * and lets a test override any field. failure returns the thrown message, which the tests compare
 * to error codes.
 */
package app.fetch

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

class PinnedHttpModuleTest {
  companion object {
    private lateinit var server: HttpsServer
    private lateinit var pin: String
    /**
     * Headers and raw body of every request the server handled, in arrival order.
     */
    private val received = mutableListOf<Pair<Headers, ByteArray>>()

    // A self-signed certificate for localhost from keytool, served on loopback and trusted by the client.
    @BeforeClass @JvmStatic
    fun startServer() {
      // The file is deleted so that keytool creates the keystore itself instead of trying to load
      // an empty file.
      val file = File.createTempFile("server", ".p12").apply { delete(); deleteOnExit() }
      ProcessBuilder("${System.getProperty("java.home")}/bin/keytool", "-genkeypair", "-alias", "server", "-keyalg", "RSA",
        "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-keystore", "$file", "-storepass", "secret")
        .inheritIO().start().waitFor()
      val keyStore = KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, "secret".toCharArray()) } }
      val digest = MessageDigest.getInstance("SHA-256").digest(keyStore.getCertificate("server").encoded)
      // The pin is the SHA-256 of the DER certificate as colon-separated upper-case hex pairs: 32
      // bytes give 95 characters after "sha256:", and a byte 0x0a becomes "0A".
      pin = "sha256:" + digest.joinToString(":") { "%02X".format(it) }
      val keys = KeyManagerFactory.getInstance("PKIX").apply { init(keyStore, "secret".toCharArray()) }
      val trust = TrustManagerFactory.getInstance("PKIX").apply { init(keyStore) }
      val ssl = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, trust.trustManagers, null) }
      HttpsURLConnection.setDefaultSSLSocketFactory(ssl.socketFactory)
      // Port 0 picks a free port, which is read back through server.address.port.
      server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
      server.httpsConfigurator = HttpsConfigurator(ssl)
      server.createContext("/") { exchange ->
        received += exchange.requestHeaders to exchange.requestBody.readBytes()
        val path = exchange.requestURI.path
        val (status, reply) = when {
          path == "/redirect" -> 302 to ByteArray(0)
          path == "/missing" -> 404 to "not here".toByteArray()
          // "/bytes/N" answers with N zero bytes.
          path.startsWith("/bytes/") -> 200 to ByteArray(path.substringAfterLast('/').toInt())
          else -> 200 to "hello".toByteArray()
        }
        // Every reply carries a Location header and a repeated X-Multi header, including the 302.
        exchange.responseHeaders.add("Location", "/")
        exchange.responseHeaders.add("X-Multi", "a")
        exchange.responseHeaders.add("X-Multi", "b")
        // A length of -1 tells HttpServer there is no body; otherwise the fixed length is sent as
        // Content-Length.
        exchange.sendResponseHeaders(status, if (reply.isEmpty()) -1 else reply.size.toLong())
        exchange.responseBody.use { it.write(reply) }
      }
      server.start()
    }
  }

  private val request = PinnedHttpModule().definition().functions.getValue("request")

  /**
   * Extra fields are added after the defaults, and Map plus replaces existing keys, so a test can
   * override url, method or fingerprint.
   */
  private fun call(path: String = "/", vararg fields: Pair<String, Any?>) = request(listOf(
    mapOf("url" to "https://localhost:${server.address.port}$path", "method" to "get", "fingerprint" to pin) + fields,
  )) as Map<*, *>

  private fun failure(path: String = "/", vararg fields: Pair<String, Any?>) =
    runCatching { call(path, *fields) }.exceptionOrNull()?.message

  @Before
  fun clear() = received.clear()

  @Test
  fun requestWithTheRightPinGivesStatusBodyAndHeaders() {
    // Both forms must match: prefixed colon upper-case, and bare lower-case hex.
    for (form in listOf(pin, pin.removePrefix("sha256:").replace(":", "").lowercase())) {
      val response = call("/", "fingerprint" to form)
      assertEquals(200, response["status"])
      assertEquals("hello", response["body"])
      val headers = response["headers"] as Map<*, *>
      // Header names come back lower-case, and repeated values are joined with ", " in no fixed
      // order, hence the sort.
      assertEquals("5", headers["content-length"])
      assertEquals(listOf("a", "b"), (headers["x-multi"] as String).split(", ").sorted())
    }
  }

  @Test
  fun pinRules() {
    // With a wrong pin, nothing reaches the server, not even the POST body.
    assertEquals("TLS_PIN_MISMATCH", failure("/", "method" to "POST", "body" to "secret", "fingerprint" to "00".repeat(32)))
    assertEquals(0, received.size)
    // Two bytes are too short to be a SHA-256 pin.
    assertEquals("INVALID_FINGERPRINT", failure("/", "fingerprint" to "sha256:AB:CD"))
    assertEquals("TLS_REQUIRED", failure("/", "url" to "http://localhost:${server.address.port}/"))
    for (name in listOf("url", "method", "fingerprint")) {
      // A blank field gives a code built from the field name, for example INVALID_url.
      assertEquals("INVALID_$name", failure("/", name to " "))
    }
  }

  @Test
  fun responseRules() {
    val redirect = call("/redirect")
    assertEquals(302, redirect["status"])
    // The redirect is not followed: the 302 comes back and only one request arrived, despite the
    // Location header.
    assertEquals(1, received.size)
    assertEquals(404 to "not here", call("/missing").let { it["status"] to it["body"] })
    // 2 MiB, that is 2097152 bytes, is accepted; one byte more is rejected.
    assertEquals(2 * 1024 * 1024, (call("/bytes/${2 * 1024 * 1024}")["body"] as String).length)
    assertEquals("RESPONSE_TOO_LARGE", failure("/bytes/${2 * 1024 * 1024 + 1}"))
  }

  @Test
  fun requestRules() {
    // "café" is 4 characters but 5 UTF-8 bytes. The non-string header value 1.0 is dropped,
    // no-store is added, and the lower-case method is accepted.
    call("/", "method" to "post", "headers" to mapOf("X-Token" to "t1", "X-Skipped" to 1.0), "body" to "café")
    val (headers, body) = received.single()
    assertEquals("café", String(body, Charsets.UTF_8))
    assertEquals(5, body.size)
    assertEquals(listOf("5", "t1", "no-store", null), listOf("Content-Length", "X-Token", "Cache-Control", "X-Skipped").map { headers.getFirst(it) })
  }
}
