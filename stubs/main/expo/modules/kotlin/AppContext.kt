// Stand-in for the Expo host's API (expo-modules-core): what the host hands a module. The host
// sets the activity as the app comes and goes and receives the module's events through onEvent.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

class AppContext(
    var reactContext: Context?,
    var currentActivity: Activity?,
    val onEvent: (name: String, body: Map<String, Any?>?) -> Unit,
)
