// Stand-in for the Expo host's API (expo-modules-core), which no registry here serves: only the
// members the modules call. The host hands every async function a Promise to answer through.
package expo.modules.kotlin

interface Promise {
    fun resolve(value: Any?)

    fun reject(code: String, message: String?, cause: Throwable?)
}
