/*
 * Supplies the KType for a list of strings on every call.
 */
package expo.modules.playbilling

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object StringListKTypeProvider8 : () -> KType {
  override fun invoke(): KType {
      return typeOf<List<String>>()
  }
}
