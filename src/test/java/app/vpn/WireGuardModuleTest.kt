/*
 * Tests WireGuardModule under Robolectric with the GoBackend stub, covering consent, bringing the
 * tunnel up and down, and how connect turns a JS config map into a WireGuard config. Each test
 * gets a fresh activity and module. Consent is faked with ShadowVpnService.setPrepareResult(null);
 * without it, prepare reports false and connect fails. The config checks read the wg-quick text
 * that the stub logs under the tag GoBackend when a tunnel is brought up.
 */
package app.vpn

import android.app.Activity
import com.wireguard.crypto.KeyPair
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.AppContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class WireGuardModuleTest {
  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  private val functions = module(AppContext(activity.application, activity))
  /**
   * Fresh random keys for each test instance, in base64 as a JS caller would pass them.
   */
  private val config = mapOf(
    "interfacePrivateKey" to KeyPair().privateKey.toBase64(),
    "interfaceAddress" to "10.8.0.2/32",
    "peerPublicKey" to KeyPair().publicKey.toBase64(),
    "endpoint" to "127.0.0.1:51820",
  )

  private fun module(appContext: AppContext) =
    WireGuardModule().apply { this.appContext = appContext }.definition().functions

  private fun call(name: String, vararg args: Any?) = functions.getValue(name)(args.toList())

  /**
   * Fails the test with a cast error unless the block throws a CodedException.
   */
  private fun code(block: () -> Any?) = (runCatching(block).exceptionOrNull() as CodedException).code

  private fun connectAndLog(vararg fields: Pair<String, Any?>): String {
    assertEquals(true, call("connect", config + fields))
    // The last GoBackend log line holds the config of the latest UP request.
    return ShadowLog.getLogsForTag("GoBackend").last().msg
  }

  @Test
  fun consentedTunnelGoesUpAndDown() {
    ShadowVpnService.setPrepareResult(null)
    assertEquals(true, call("isSupported"))
    assertEquals(true, call("prepare"))
    assertEquals(true, call("connect", config))
    assertEquals(mapOf("isConnected" to true, "tunnelState" to "UP"), call("getStatus"))
    assertEquals(true, call("disconnect"))
    assertEquals(mapOf("isConnected" to false, "tunnelState" to "DOWN"), call("getStatus"))
  }

  @Test
  fun consent() {
    // Without granted consent, connect refuses, and prepare returns false after starting the
    // consent activity.
    assertEquals("VPN_PERMISSION_REQUIRED", code { call("connect", config) })
    assertEquals(false, call("prepare"))
    assertNotNull(shadowOf(activity).nextStartedActivity)
    // A missing activity gives NO_ACTIVITY, and a missing context gives NO_CONTEXT.
    assertEquals("NO_ACTIVITY", code { module(AppContext(activity.application, null)).getValue("prepare")(emptyList()) })
    assertEquals("NO_CONTEXT", code { module(AppContext(null, activity)).getValue("prepare")(emptyList()) })
  }

  @Test
  fun configRules() {
    ShadowVpnService.setPrepareResult(null)
    for (key in config.keys) {
      // Each required key is rejected both when missing and when blank.
      assertEquals("INVALID_WIREGUARD_CONFIG", code { call("connect", config - key) })
      assertEquals("INVALID_WIREGUARD_CONFIG", code { call("connect", config + (key to " ")) })
    }
    val presharedKey = KeyPair().privateKey.toBase64()
    // Spaces around the private key are trimmed. Numbers may arrive as Double or String (1420.0
    // gives "MTU = 1420"), and DNS and AllowedIPs as a list or a comma string.
    val first = connectAndLog(
      "interfacePrivateKey" to " ${config["interfacePrivateKey"]} ", "mtu" to 1420.0, "persistentKeepalive" to "25",
      "dns" to listOf("1.1.1.1", "8.8.8.8"), "allowedIps" to "10.8.0.0/24, 192.168.7.0/24", "presharedKey" to presharedKey,
    )
    for (line in listOf("PrivateKey = ${config["interfacePrivateKey"]}", "Address = 10.8.0.2/32", "MTU = 1420",
        "PersistentKeepalive = 25", "DNS = 1.1.1.1, 8.8.8.8", "AllowedIPs = 10.8.0.0/24, 192.168.7.0/24",
        "PreSharedKey = $presharedKey", "PublicKey = ${config["peerPublicKey"]}", "Endpoint = 127.0.0.1:51820")) {
      assertTrue(line, first.contains(line))
    }
    // The tunnel is still up from the first connect; the stub logs on every UP request, even
    // without a state change, so a fresh line appears.
    val second = connectAndLog("mtu" to "1280", "persistentKeepalive" to 30.0, "dns" to "9.9.9.9, 1.0.0.1", "allowedIps" to listOf("0.0.0.0/0"))
    for (line in listOf("MTU = 1280", "PersistentKeepalive = 30", "DNS = 9.9.9.9, 1.0.0.1", "AllowedIPs = 0.0.0.0/0")) {
      assertTrue(line, second.contains(line))
    }
  }
}
