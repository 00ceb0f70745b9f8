// Stand-in for the WireGuard package's GoBackend, which drives the tunnel device through libwg-go
// and a VpnService, Android-only native code that no JVM here can load. It keeps each tunnel's
// state, reports changes to the tunnel, and logs the settings it would hand the device.
package com.wireguard.android.backend

import android.content.Context
import android.util.Log
import com.wireguard.config.Config

/**
 * Ignores context, which the real GoBackend uses to load libwg-go and start its VpnService.
 */
class GoBackend(context: Context) {
  private val states = HashMap<String, Tunnel.State>()

  fun getState(tunnel: Tunnel): Tunnel.State = states[tunnel.name] ?: Tunnel.State.DOWN

  fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
    if (state == Tunnel.State.UP) {
      Log.i("GoBackend", "Bringing tunnel ${tunnel.name} UP:\n${requireNotNull(config).toWgQuickString()}")
    }
    if (state != getState(tunnel)) {
      states[tunnel.name] = state
      tunnel.onStateChange(state)
    }
    return state
  }
}
