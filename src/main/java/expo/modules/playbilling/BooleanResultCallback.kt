/*
 * Resolves the held promise with whatever Boolean it is invoked with.
 */
package expo.modules.playbilling

import expo.modules.kotlin.Promise

internal class BooleanResultCallback(private val promise: Promise) : (Boolean) -> Unit {
    override fun invoke(result: Boolean) {
        promise.resolve(result)
    }
}
