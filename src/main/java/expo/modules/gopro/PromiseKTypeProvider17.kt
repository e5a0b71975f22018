/*
 * Singleton function object that returns the reflected KType of Promise each time it is invoked.
 */
package expo.modules.gopro

import expo.modules.kotlin.Promise
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object PromiseKTypeProvider17 : () -> KType {
  override fun invoke(): KType {
    return typeOf<Promise>()
  }
}
