// Part of the camera stand-in (StandInCamera.kt): Robolectric's ConnectivityManager, which also
// shows each Wi-Fi network request and its release to the camera in range, so that the phone can
// join its network.
package standin

import android.net.ConnectivityManager
import android.net.NetworkRequest
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowConnectivityManager

@Implements(ConnectivityManager::class)
class ShadowCameraConnectivity : ShadowConnectivityManager() {
    @Implementation
    override fun requestNetwork(request: NetworkRequest, callback: ConnectivityManager.NetworkCallback) {
        super.requestNetwork(request, callback)
        StandInCamera.nearby?.networkRequested(request, callback)
    }

    @Implementation
    override fun unregisterNetworkCallback(callback: ConnectivityManager.NetworkCallback) {
        super.unregisterNetworkCallback(callback)
        StandInCamera.nearby?.networkReleased(callback)
    }
}
