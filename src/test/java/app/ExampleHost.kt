// The example host: does Expo's part for the two modules, no more. It finds them through
// expo-module.config.json, gives them one appContext, calls each line of the file named by -Dcalls
// ("MConTls.request {...}": module, function, at most one JSON argument) through the module's
// definition, and prints the result as JSON or the error. It plays the user at Android's VPN
// consent dialog and accepts it. Run: mvn -B -ntp test -Dtest=ExampleHost -Dcalls=FILE
package app

import android.app.Activity
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.AppContext
import expo.modules.kotlin.modules.Module
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowVpnService
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ExampleHost {
  @Test
  fun run() {
    // Sends Android Log output, such as the config GoBackend logs, to stdout among the results.
    ShadowLog.stream = System.out
    // setup() takes the activity through create, start and resume, so it can serve as the current
    // activity that launches the consent dialog.
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val appContext = AppContext(activity.application, activity)
    // The path is relative to the working directory; the class names come from android.modules.
    val names = JSONObject(File("expo-module.config.json").readText()).getJSONObject("android").getJSONArray("modules")
    val definitions = (0 until names.length()).map { index ->
      val module = Class.forName(names.getString(index)).getDeclaredConstructor().newInstance() as Module
      // appContext is lateinit, so it must be set before any module function reads it.
      module.appContext = appContext
      module.definition()
    }.associateBy { it.name }

    File(System.getProperty("calls")).readLines().map { it.trim() }.filter { it.isNotEmpty() }.forEach { line ->
      val call = line.substringBefore(' ')
      // For "M.f {...}", call is "M.f" and argument is the JSON. A line without a space is all
      // call with an empty argument, so the function gets no arguments.
      val argument = line.substringAfter(' ', "")
      try {
        // The module is the part before the first dot and the function the part after it; an
        // unknown one lands in the generic catch.
        val function = definitions[call.substringBefore('.')]?.functions?.get(call.substringAfter('.'))
          ?: throw IllegalArgumentException("no such function")
        val result = function(if (argument.isBlank()) emptyList() else listOf(fromJson(JSONTokener(argument).nextValue())))
        println("$call -> ${JSONObject.wrap(result)}")
      } catch (error: CodedException) {
        println("$call !! ${error.code}: ${error.message}")
      } catch (error: Exception) {
        println("$call !! ${error.message ?: error}")
      }
      // nextStartedActivity consumes the intent a call started. Granting prepare afterwards makes
      // later VPN consent checks pass, as an accepting user would.
      shadowOf(activity).nextStartedActivity?.let { intent ->
        println("Android's VPN consent dialog was opened ($intent); the user accepts it")
        ShadowVpnService.setPrepareResult(null)
      }
    }
  }

  // As Expo hands JS values to Kotlin: objects as maps, arrays as lists, numbers as Double.
  private fun fromJson(value: Any?): Any? = when (value) {
    is JSONObject -> value.keys().asSequence().associateWith { fromJson(value.get(it)) }
    is JSONArray -> (0 until value.length()).map { fromJson(value.get(it)) }
    is Number -> value.toDouble()
    // A JSON null becomes Kotlin null; for example 3 above becomes 3.0 and [1] becomes [1.0].
    JSONObject.NULL -> null
    else -> value
  }
}
