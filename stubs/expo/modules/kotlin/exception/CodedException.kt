// Stand-in for expo-modules-core's CodedException: an error with a code that the JS caller sees.
package expo.modules.kotlin.exception

/**
 * Only the three-argument constructor; Expo's also infers the code from the class name.
 */
open class CodedException(val code: String, message: String?, cause: Throwable?) : Exception(message, cause)
