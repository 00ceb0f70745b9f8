/*
 * Exposes an Expo module named MConTls whose async request function makes one HTTPS call and
 * returns a result only when the server's leaf certificate hashes to a caller-supplied SHA-256
 * fingerprint. The request map must hold non-blank url, method and fingerprint strings, and may
 * hold headers, body and timeoutMs. The connection is configured before connecting, and the pin is
 * checked after the handshake, before any output or response is read. The result maps status, a
 * UTF-8 body of at most 2 MiB, and response headers.
 */
package app.fetch

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.net.URL
import java.security.MessageDigest
import java.security.cert.X509Certificate

import javax.net.ssl.HttpsURLConnection

class PinnedHttpModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("MConTls")

    AsyncFunction("request") { request: Map<String, Any?> ->
      val url = URL(requireStringParam(request, "url"))
      // A non-https URL is rejected before any connection is opened.
      if (url.protocol != "https") throw IllegalArgumentException("TLS_REQUIRED")
      val expectedFingerprint = hexFingerprintToBytes(requireStringParam(request, "fingerprint"))
      val connection = url.openConnection() as HttpsURLConnection
      try {
        // For example, 500 becomes 1000 and 90000 becomes 60000; a missing or non-numeric value
        // gives 12000.
        val timeoutMs = (request["timeoutMs"] as? Number)?.toInt()?.coerceIn(1000, 60_000) ?: 12_000
        connection.requestMethod = requireStringParam(request, "method").uppercase()
        connection.connectTimeout = timeoutMs
        connection.readTimeout = timeoutMs
        // A 3xx response is returned as-is, with its headers, rather than followed.
        connection.instanceFollowRedirects = false
        connection.useCaches = false
        connection.setRequestProperty("Cache-Control", "no-store")

        @Suppress("UNCHECKED_CAST")
        val headers = request["headers"] as? Map<String, Any?> ?: emptyMap()
        // Header values that are not strings are skipped without an error.
        headers.forEach { (key, value) ->
          if (value is String) connection.setRequestProperty(key, value)
        }
        val body = (request["body"] as? String)?.toByteArray(Charsets.UTF_8)
        if (body != null) {
          connection.doOutput = true
          // The length is the UTF-8 byte count, not the character count.
          connection.setFixedLengthStreamingMode(body.size)
        }

        connection.connect()

        // The leaf certificate's SHA-256 must match the pinned fingerprint before any body is sent
        val certificate = connection
          .serverCertificates
          .firstOrNull() as? X509Certificate
          ?: throw SecurityException("TLS_PIN_UNAVAILABLE")
        val actualFingerprint = MessageDigest.getInstance("SHA-256").digest(certificate.encoded)
        if (!MessageDigest.isEqual(actualFingerprint, expectedFingerprint)) {
          throw SecurityException("TLS_PIN_MISMATCH")
        }

        body?.let { connection.outputStream.use { output -> output.write(it) } }
        val status = connection.responseCode
        // Statuses of 400 and above read the error stream, which may be null and then yields an
        // empty body.
        val stream = if (status >= 400) connection.errorStream else connection.inputStream
        val responseBody = stream?.use {
          val bytes = it.readCappedBytes()
          // The reader stops at the limit plus one byte, so any longer read means the response was
          // oversized.
          if (bytes.size > 2 * 1024 * 1024) throw IllegalStateException("RESPONSE_TOO_LARGE")
          String(bytes, Charsets.UTF_8)
        } ?: ""
        val responseHeaders = LinkedHashMap<String, String>()
        connection.headerFields.forEach { (name, values) ->
          if (name != null && values != null) {
            // Names are lowercased, repeated values are joined with ", ", and the null-named
            // status line is skipped.
            responseHeaders[name.lowercase()] = values.joinToString(", ")
          }
        }
        mapOf(
          "status" to status,
          "body" to responseBody,
          "headers" to responseHeaders.toMap(),
        )
      } finally {
        connection.disconnect()
      }
    }
  }

  private fun requireStringParam(request: Map<String, Any?>, name: String): String =
    (request[name] as? String)?.takeIf { it.isNotBlank() }
      ?: throw IllegalArgumentException("INVALID_$name")

  private fun hexFingerprintToBytes(value: String): ByteArray {
    // For example, "SHA256:AB:CD…" becomes "abcd…", which must be 64 hex digits decoding to 32
    // bytes.
    val normalized = value.replace(Regex("^sha256:", RegexOption.IGNORE_CASE), "")
      .replace(":", "")
      .lowercase()
    if (!normalized.matches(Regex("[a-f0-9]{64}"))) {
      throw IllegalArgumentException("INVALID_FINGERPRINT")
    }
    return ByteArray(32) { index ->
      normalized.substring(index * 2, index * 2 + 2).toInt(16).toByte()
    }
  }

  // Reads at most one byte past the 2 MiB limit so that an oversized response can be detected
  private fun java.io.InputStream.readCappedBytes(): ByteArray {
    val output = java.io.ByteArrayOutputStream()
    val buffer = ByteArray(8 * 1024)
    var remaining = (2 * 1024 * 1024) + 1
    while (remaining > 0) {
      // The read never asks for more than the remaining budget, so the total never exceeds 2 MiB
      // plus one byte.
      val read = read(buffer, 0, minOf(buffer.size, remaining))
      if (read < 0) break
      output.write(buffer, 0, read)
      remaining -= read
    }
    return output.toByteArray()
  }
}
