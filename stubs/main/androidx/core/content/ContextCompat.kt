// Replacement for androidx.core's ContextCompat (androidx is on no registry here): the one member
// the modules call, doing the real permission check through the Context.
package androidx.core.content

import android.content.Context

object ContextCompat {
    @JvmStatic
    fun checkSelfPermission(context: Context, permission: String): Int = context.checkSelfPermission(permission)
}
