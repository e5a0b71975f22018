// Fills an Android host gap under Robolectric: android.net.Network resolves names through a
// method the JVM lacks, so Network.openConnection fails. This shadow resolves them through
// java.net.InetAddress, so that Android's own HTTP stack reaches the camera stand-in.
package standin

import android.net.Network
import java.net.InetAddress
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork

@Implements(Network::class)
class ShadowLoopbackNetwork : ShadowNetwork() {
    @Implementation
    fun getAllByName(host: String): Array<InetAddress> = InetAddress.getAllByName(host)

    @Implementation
    fun getByName(host: String): InetAddress = InetAddress.getByName(host)
}
