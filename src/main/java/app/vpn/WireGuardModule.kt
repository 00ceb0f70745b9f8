/*
 * Exposes one WireGuard VPN tunnel to JavaScript as the Expo module "MConWireGuard". The caller
 * runs prepare to get Android VPN consent. Then connect turns a plain key/value map into a
 * WireGuard Config and brings the tunnel up through a lazily created GoBackend. The backend, the
 * tunnel object and the last known state live in fields shared by every function, and the tunnel's
 * callback keeps that state current. disconnect and getStatus fall back to the stored state when
 * connect never ran.
 */
package app.vpn

import android.net.VpnService

import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import com.wireguard.config.InetNetwork
import com.wireguard.config.Interface
import com.wireguard.config.Peer
import com.wireguard.crypto.Key

import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.net.InetAddress

class WireGuardModule : Module() {
    private var backend: GoBackend? = null
    private var tunnel: Tunnel? = null
    /**
     * Written by connect, disconnect and onStateChange; getStatus reads it only while backend or
     * tunnel is still null.
     */
    private var tunnelState: Tunnel.State = Tunnel.State.DOWN

    override fun definition() = ModuleDefinition {
        Name("MConWireGuard")

        AsyncFunction("isSupported") {
            true
        }

        AsyncFunction("prepare") {
            val context = appContext.reactContext
                ?: throw CodedException("NO_CONTEXT", "React context is not available", null)
            // prepare returns null once the app holds VPN permission, otherwise the consent
            // intent.
            val intent = VpnService.prepare(context)
            if (intent != null) {
                // VPN permission not granted yet: show the system consent dialog
                val activity = appContext.currentActivity
                    ?: throw CodedException("NO_ACTIVITY", "No current activity available", null)
                activity.startActivity(intent)
                // False means consent is pending; the dialog's result is not observed here, so the
                // caller must call prepare again afterwards.
                return@AsyncFunction false
            }
            // Creates the backend now so connect reuses the cached instance.
            backend()
            return@AsyncFunction true
        }

        AsyncFunction("connect") { config: Map<String, Any?> ->
            val context = appContext.reactContext
                ?: throw CodedException("NO_CONTEXT", "React context is not available", null)
            // connect never shows the consent dialog itself, so prepare must have returned true
            // first.
            if (VpnService.prepare(context) != null) {
                throw CodedException("VPN_PERMISSION_REQUIRED", "Android VPN permission is required", null)
            }

            val backend = backend()
            val tunnel = tunnel()
            val wireGuardConfig = parseConfig(config)
            // setState returns the resulting state, which is cached for getStatus.
            tunnelState = backend.setState(tunnel, Tunnel.State.UP, wireGuardConfig)
            return@AsyncFunction tunnelState == Tunnel.State.UP
        }

        AsyncFunction("disconnect") {
            // Reads the fields directly so disconnect creates no backend or tunnel when nothing
            // was connected.
            val backend = backend
            val tunnel = tunnel
            if (backend != null && tunnel != null) {
                tunnelState = backend.setState(tunnel, Tunnel.State.DOWN, null)
            } else {
                tunnelState = Tunnel.State.DOWN
            }
            true
        }

        AsyncFunction("getStatus") {
            // Errors from getState are reported as DOWN instead of rejecting the call.
            val state = try {
                val backend = backend
                val tunnel = tunnel
                if (backend != null && tunnel != null) backend.getState(tunnel) else tunnelState
            } catch (error: Exception) {
                Tunnel.State.DOWN
            }

            // For example, {isConnected: true, tunnelState: "UP"}, with the state's enum name as
            // the string.
            mapOf(
                "isConnected" to (state == Tunnel.State.UP),
                "tunnelState" to state.name,
            )
        }
    }

    /**
     * Builds a config with exactly one peer. A missing or blank required key throws
     * INVALID_WIREGUARD_CONFIG, and malformed keys, addresses or endpoints fail inside the
     * WireGuard parsers.
     */
    private fun parseConfig(config: Map<String, Any?>): Config {
        val interfaceBuilder = Interface.Builder()
            .parsePrivateKey(getRequiredString(config, "interfacePrivateKey"))
            .addAddress(InetNetwork.parse(getRequiredString(config, "interfaceAddress")))

        getOptionalInt(config, "mtu")?.let { interfaceBuilder.setMtu(it) }
        getStringList(config, "dns").forEach { dns ->
            interfaceBuilder.addDnsServer(InetAddress.getByName(dns))
        }

        val peerBuilder = Peer.Builder()
            .parsePublicKey(getRequiredString(config, "peerPublicKey"))
            .parseEndpoint(getRequiredString(config, "endpoint"))

        getStringList(config, "allowedIps").forEach { cidr ->
            peerBuilder.addAllowedIp(InetNetwork.parse(cidr))
        }

        // Optional: an absent, non-string or blank value is skipped rather than rejected.
        val presharedKey = config["presharedKey"] as? String
        if (!presharedKey.isNullOrBlank()) {
            peerBuilder.setPreSharedKey(Key.fromBase64(presharedKey))
        }

        getOptionalInt(config, "persistentKeepalive")?.let { peerBuilder.setPersistentKeepalive(it) }

        return Config.Builder()
            .setInterface(interfaceBuilder.build())
            .addPeer(peerBuilder.build())
            .build()
    }

    private fun backend(): GoBackend {
        val context = appContext.reactContext
            ?: throw CodedException("NO_CONTEXT", "React context is not available", null)
        // The context is checked on every call, even when a backend is already cached.
        return backend ?: GoBackend(context).also { backend = it }
    }

    private fun tunnel(): Tunnel {
        // The tunnel is created once and reused by later connects, so its callback keeps updating
        // the same field.
        return tunnel ?: object : Tunnel {
            override fun getName(): String = "MConRemote"
            override fun onStateChange(newState: Tunnel.State) {
                tunnelState = newState
            }
        }.also { tunnel = it }
    }

    private fun getOptionalInt(config: Map<String, Any?>, key: String): Int? {
        val value = config[key] ?: return null
        // Numbers from JavaScript may arrive as Double: 1420.0 gives 1420 and 1420.7 truncates to
        // 1420. "25" gives 25, but "abc" gives null, so the setting is silently skipped.
        return when (value) {
            is Int -> value
            is Double -> value.toInt()
            is String -> value.toIntOrNull()
            else -> null
        }
    }

    private fun getStringList(config: Map<String, Any?>, key: String): List<String> {
        val value = config[key] ?: return emptyList()
        return when (value) {
            is List<*> -> value.mapNotNull { it as? String }
            is Array<*> -> value.mapNotNull { it as? String }
            is String -> value.split(",").map { it.trim() }.filter { it.isNotEmpty() }
            else -> emptyList()
        }
    }

    private fun getRequiredString(config: Map<String, Any?>, key: String): String {
        val value = config[key] as? String
        if (value.isNullOrBlank()) {
            throw CodedException("INVALID_WIREGUARD_CONFIG", "$key is required", null)
        }
        // Trimmed so surrounding whitespace never reaches key or endpoint parsing.
        return value.trim()
    }
}
