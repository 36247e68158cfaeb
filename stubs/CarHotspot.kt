// A stand-in for the car's Wi-Fi hotspot, for tests and the start command. Under Robolectric, when
// the app asks for the car's network (ConnectivityManager.requestNetwork with a WifiNetworkSpecifier
// naming the SSID), it checks the SSID and passphrase the app sent and, if they are the car's, brings
// up a Wi-Fi network through the shadows whose address and gateway are this machine's loopback.
package stubs

import android.content.Context
import android.net.ConnectivityManager
import android.net.IpPrefix
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.NetworkRequest
import android.net.RouteInfo
import android.net.wifi.WifiNetworkSpecifier
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowConnectivityManager
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import java.net.InetAddress

class CarHotspot(context: Context, val ssid: String, private val passphrase: String) {
    private val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val answered = HashSet<ConnectivityManager.NetworkCallback>()
    @Volatile private var running = false

    /** What the app asked for: one line per network request this hotspot answered. */
    val received: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())

    fun start(): CarHotspot {
        running = true
        Thread({
            while (running) {
                runCatching { pendingRequests() }.getOrNull()?.forEach { (cb, request) -> answer(cb, request) }
                Thread.sleep(50)
            }
        }, "car-hotspot").apply { isDaemon = true }.start()
        return this
    }

    fun stop() { running = false }

    private fun answer(cb: ConnectivityManager.NetworkCallback, request: NetworkRequest) {
        val spec = request.networkSpecifier as? WifiNetworkSpecifier ?: return
        if (!answered.add(cb)) return
        val askedSsid = spec.ssidPatternMatcher.path
        val psk = spec.wifiConfiguration.preSharedKey
        if (askedSsid != ssid) return
        val ok = psk == "\"$passphrase\""
        received += "join \"$askedSsid\" ${if (ok) "accepted" else "refused (wrong passphrase)"}"
        if (!ok) { cb.onUnavailable(); return }
        val network = ShadowNetwork.newInstance(NET_ID)
        val loopback = InetAddress.getByName("127.0.0.1")
        val link = LinkProperties().apply {
            addLinkAddress(LinkAddress(loopback, 8))
            addRoute(RouteInfo(IpPrefix("0.0.0.0/0"), loopback))
        }
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        val shadow = shadowOf(cm)
        shadow.addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        shadow.setLinkProperties(network, link)
        shadow.setNetworkCapabilities(network, caps)
        cb.onAvailable(network)
    }

    /** The shadow keeps each callback with its request in a private map. */
    @Suppress("UNCHECKED_CAST")
    private fun pendingRequests(): List<Pair<ConnectivityManager.NetworkCallback, NetworkRequest>> {
        val field = ShadowConnectivityManager::class.java.getDeclaredField("networkCallbacks").apply { isAccessible = true }
        val map = field.get(null) as Map<ConnectivityManager.NetworkCallback, Any>
        return synchronized(map) { map.entries.toList() }.mapNotNull { (cb, reg) ->
            val request = reg.javaClass.getDeclaredField("request").apply { isAccessible = true }.get(reg) as NetworkRequest?
            request?.let { cb to it }
        }
    }

    private companion object {
        const val NET_ID = 4301
    }
}
