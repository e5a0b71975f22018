// Stand-in for the Expo host's API (expo-modules-core): the ModuleDefinition { } builder with the
// blocks the modules write, and what it builds, which the host calls functions through by name.
package expo.modules.kotlin.modules

import expo.modules.kotlin.Promise

class ModuleDefinitionData(
    val name: String,
    val events: List<String>,
    val functions: Map<String, (List<Any?>) -> Any?>,
    val asyncFunctions: Map<String, (List<Any?>, Promise) -> Unit>,
    val onDestroy: () -> Unit,
)

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinitionBuilder {
    private var name = ""
    private val events = mutableListOf<String>()
    private val functions = mutableMapOf<String, (List<Any?>) -> Any?>()
    private val asyncFunctions = mutableMapOf<String, (List<Any?>, Promise) -> Unit>()
    private var onDestroy: () -> Unit = {}

    fun Name(name: String) {
        this.name = name
    }

    fun Events(vararg names: String) {
        events += names
    }

    fun <R> Function(name: String, body: () -> R) {
        functions[name] = { body() }
    }

    fun AsyncFunction(name: String, body: (Promise) -> Unit) {
        asyncFunctions[name] = { _, promise -> body(promise) }
    }

    fun <P0> AsyncFunction(name: String, body: (P0, Promise) -> Unit) {
        // Arguments are cast unchecked here, while Expo converts each JavaScript argument to the
        // declared type and rejects a mismatch.
        asyncFunctions[name] = { args, promise -> body(args[0] as P0, promise) }
    }

    fun <P0, P1> AsyncFunction(name: String, body: (P0, P1, Promise) -> Unit) {
        asyncFunctions[name] = { args, promise -> body(args[0] as P0, args[1] as P1, promise) }
    }

    fun OnDestroy(body: () -> Unit) {
        onDestroy = body
    }

    fun build() = ModuleDefinitionData(name, events, functions, asyncFunctions, onDestroy)
}

@Suppress("FunctionName")
fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
    ModuleDefinitionBuilder().apply(block).build()
