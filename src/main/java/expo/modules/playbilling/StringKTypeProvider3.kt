/*
 * Produces the reflected String type whenever it is invoked.
 */
package expo.modules.playbilling

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object StringKTypeProvider3 : () -> KType {
  override fun invoke(): KType {
      return typeOf<String>()
  }
}
