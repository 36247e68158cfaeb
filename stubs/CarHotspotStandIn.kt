// A stand-in for the car's Wi-Fi hotspot under Robolectric, for tests and the start command: it
// watches the app's Wi-Fi requests in Robolectric's ConnectivityManager shadow and answers them as
// the phone's system does with the car in range. A request whose specifier names the car's SSID and
// passphrase gets the car's network (any other SSID or passphrase gets onUnavailable); a plain
// Wi-Fi request gets it once the phone has joined. The network's local address and gateway are this
// machine's loopback (127.0.0.1), where the car's other stand-ins listen. Loopback only.
package stubs

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.RouteInfo
import android.net.wifi.WifiNetworkSpecifier
import java.net.InetAddress
import kotlin.concurrent.thread
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowConnectivityManager
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.util.ReflectionHelpers

class CarHotspotStandIn(context: Context, private val ssid: String, private val passphrase: String) {
    private val cm = context.getSystemService(ConnectivityManager::class.java)!!

    /** The car's network as the phone sees it. */
    val network: Network = ShadowNetwork.newInstance(NET_ID)

    @Volatile private var joined = false
    @Volatile private var watcher: Thread? = null
    private val answered = mutableSetOf<ConnectivityManager.NetworkCallback>()

    /** Puts the car's network on the air and starts answering the app's requests. */
    fun start(): CarHotspotStandIn {
        val loopback = InetAddress.getByName("127.0.0.1")
        shadowOf(cm).setLinkProperties(network, LinkProperties().apply {
            interfaceName = "wlan0"
            addLinkAddress(LinkAddress(loopback, 8))
            // Default route through the car: the hotspot's gateway is the head unit.
            addRoute(RouteInfo(loopback))
        })
        watcher = thread(isDaemon = true, name = "car-hotspot") { watch() }
        return this
    }

    /** Takes the hotspot down: callbacks still holding the network get onLost, as when the car leaves. */
    fun stop() {
        watcher?.interrupt()
        watcher?.join()
        watcher = null
        val registered = shadowOf(cm).networkCallbacks
        synchronized(answered) { answered.filter { it in registered }.also { answered.clear() } }
            .forEach { it.onLost(network) }
        joined = false
    }

    private fun watch() {
        val seen = HashSet<ConnectivityManager.NetworkCallback>()
        val registrations = ReflectionHelpers.getStaticField<Map<ConnectivityManager.NetworkCallback, Any>>(
            ShadowConnectivityManager::class.java, "networkCallbacks")
        while (true) {
            for ((callback, registration) in registrations) {
                val request = ReflectionHelpers.getField<NetworkRequest?>(registration, "request")
                if (callback in seen || request?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) != true) continue
                val specifier = request.networkSpecifier as? WifiNetworkSpecifier
                when {
                    specifier != null -> {
                        seen += callback
                        if (accepts(specifier)) { joined = true; available(callback) } else callback.onUnavailable()
                    }
                    joined -> { seen += callback; available(callback) }
                }
            }
            try { Thread.sleep(20) } catch (e: InterruptedException) { return }
        }
    }

    // The specifier carries the SSID as a pattern and the passphrase quoted, as the builder stores them.
    private fun accepts(specifier: WifiNetworkSpecifier): Boolean =
        specifier.ssidPatternMatcher.match(ssid) &&
            specifier.wifiConfiguration.preSharedKey.orEmpty().removeSurrounding("\"") == passphrase

    private fun available(callback: ConnectivityManager.NetworkCallback) {
        synchronized(answered) { answered += callback }
        callback.onAvailable(network)
    }

    private companion object {
        const val NET_ID = 100
    }
}
