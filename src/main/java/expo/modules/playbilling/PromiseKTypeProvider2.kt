/*
 * Returns the reflected Kotlin type of Promise each time it is invoked.
 */
package expo.modules.playbilling

import expo.modules.kotlin.Promise
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object PromiseKTypeProvider2 : () -> KType {
  override fun invoke(): KType {
      return typeOf<Promise>()
  }
}
