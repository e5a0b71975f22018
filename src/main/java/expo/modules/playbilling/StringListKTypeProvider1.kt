/*
 * Returns the reflected Kotlin type of List<String> when invoked.
 */
package expo.modules.playbilling

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object StringListKTypeProvider1 : () -> KType {
  override fun invoke(): KType {
      return typeOf<List<String>>()
  }
}
