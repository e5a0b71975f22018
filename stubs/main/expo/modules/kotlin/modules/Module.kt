// Stand-in for the Expo host's API (expo-modules-core): the base class of a native module. The
// host sets appContext before it reads definition().
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
    lateinit var appContext: AppContext

    abstract fun definition(): ModuleDefinitionData

    fun sendEvent(name: String, body: Map<String, Any?>?) = appContext.onEvent(name, body)
}
