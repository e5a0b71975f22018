/*
 * Singleton function object that returns the reflected KType of String each time it is invoked.
 */
package expo.modules.gopro

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object StringKTypeProvider1 : () -> KType {
  override fun invoke(): KType {
    return typeOf<String>()
  }
}
