package io.github.lantevik.carptocar.net

/**
 * Wi-Fi Direct 组名：`DIRECT-xy` 前缀（xy 为两个随机字符），其后可跟 `-DeviceName`。
 */
object WifiP2pGroupNames {

    private const val PREFIX = "DIRECT-"

    /** 是否为 P2P 组名：DIRECT- 之后至少还有两个随机字符。 */
    fun isP2pGroupName(ssid: String): Boolean =
        ssid.startsWith(PREFIX) && ssid.length >= PREFIX.length + 2

    /** 组名里的 Device Name（`DIRECT-xy-` 之后的部分）；不是组名或没带设备名时为 null。 */
    fun deviceNameOf(ssid: String): String? {
        if (!isP2pGroupName(ssid)) return null
        val rest = ssid.substring(PREFIX.length + 2)
        if (!rest.startsWith("-")) return null
        return rest.substring(1).takeIf { it.isNotEmpty() }
    }
}
