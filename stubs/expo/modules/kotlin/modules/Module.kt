// Stand-in for expo-modules-core's Module API (Expo can't be built here): just the members that
// app.fetch.PinnedHttpModule and app.vpn.WireGuardModule call, so a host can create them and call
// their functions by name.
package expo.modules.kotlin.modules

import android.app.Activity
import android.content.Context

class AppContext(val reactContext: Context?, val currentActivity: Activity?)

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinition
}

class ModuleDefinition(block: ModuleDefinition.() -> Unit) {
  var name = ""
  // Each function takes the call's arguments, as JS hands them, and gives its result.
  val functions = LinkedHashMap<String, (List<Any?>) -> Any?>()

  init {
    block()
  }

  fun Name(name: String) {
    this.name = name
  }

  /**
   * Calls the body at once and returns its value; Expo's AsyncFunction resolves a JS promise
   * instead.
   */
  fun AsyncFunction(name: String, body: () -> Any?) {
    functions[name] = { body() }
  }

  inline fun <reified P0> AsyncFunction(name: String, crossinline body: (P0) -> Any?) {
    functions[name] = { args -> body(args.getOrNull(0) as P0) }
  }
}
