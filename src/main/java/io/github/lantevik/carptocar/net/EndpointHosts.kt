/*
 * Orders, filters and compares host address strings collected from mDNS results. candidates does
 * the core work: it trims each string, drops any string that is neither IPv4 nor IPv6 by character
 * test, removes duplicates by their lowercase form without the scope, and returns the rest grouped
 * by address kind. hasUsable and describeCandidates are built on top of it. isSameNetwork checks a
 * host against local addresses, and uses ipv6Prefix64 with expandIpv6 so that IPv6 prefixes
 * compare equal regardless of zero compression or letter case.
 */
package io.github.lantevik.carptocar.net

/**
 * 挑选 mDNS 发现的接收端点地址：IPv4 优先，其次非 link-local IPv6，link-local 最后。
 */
object EndpointHosts {

    fun isIpv4(host: String): Boolean = host.contains('.') && !host.contains(':')

    fun isIpv6(host: String): Boolean = host.contains(':')

    /** link-local IPv6 判定（先去掉 `%zone` 后缀）。 */
    fun isLinkLocalIpv6(host: String): Boolean {
        val h = host.substringBefore('%').lowercase()
        return h.startsWith("") || h == "" || h.startsWith("") ||
            h.startsWith("") || h.startsWith("") || h.startsWith("")
    }

    /**
     * For example, fe80::1%wlan0 becomes fe80::1. A string with no '%' is returned unchanged.
     */
    fun stripScope(host: String): String = host.substringBefore('%')

    /** 候选里是否有可用地址。 */
    fun hasUsable(addresses: List<String>): Boolean = candidates(addresses).isNotEmpty()

    /** 把候选地址逐个描述并拼接；无候选时返回空串。 */
    fun describeCandidates(addresses: List<String>): String {
        val list = candidates(addresses)
        if (list.isEmpty()) return ""
        return list.joinToString("") { host ->
            val bare = stripScope(host)
            "$host${if (isIpv4(bare)) "" else if (isLinkLocalIpv6(bare)) "" else ""}"
        }
    }

    /**
     * 真实连接候选列表（有序）：IPv4 全量优先 → 非 link-local IPv6 → link-local，
     * 并按去 zone 后的小写地址去重。
     */
    fun candidates(addresses: List<String>): List<String> {
        // seen holds the lowercase forms without scope, while out keeps the trimmed original,
        // including any %zone needed to reach a link-local address.
        val seen = HashSet<String>()
        val out = ArrayList<String>(addresses.size)
        // For example, " FE80::1%wlan0 " is kept as "FE80::1%wlan0", and a later "fe80::1" is
        // dropped because both reduce to fe80::1. The seen set also stops an address from being
        // added again by a later pass.
        fun add(raw: String) {
            val trimmed = raw.trim()
            if (trimmed.isEmpty()) return
            val scoped = stripScope(trimmed)
            if (scoped.isEmpty() || !(isIpv4(scoped) || isIpv6(scoped))) return
            if (seen.add(scoped.lowercase())) out.add(trimmed)
        }
        // 1) IPv4 全量优先
        addresses.filter(::isIpv4).forEach(::add)
        // 2) 非 link-local 的 IPv6
        addresses.filter { isIpv6(it) && !isLinkLocalIpv6(it) }.forEach(::add)
        // 3) link-local 放最后
        addresses.filter { isLinkLocalIpv6(it) }.forEach(::add)
        return out
    }

    /**
     * 校验地址是否与本机同网：
     * - IPv4：未知本机 IPv4 时放行，否则要求与本机同一 /24。
     * - IPv6：link-local 直接放行，否则比较前 64 位前缀。
     */
    fun isSameNetwork(host: String, localIpv4: String?, localIpv6: List<String> = emptyList()): Boolean {
        return when {
            isIpv4(host) -> {
                val myPrefix = localIpv4?.substringBeforeLast('.')?.plus(".")
                myPrefix == null || host.startsWith(myPrefix)
            }
            isIpv6(host) -> {
                if (isLinkLocalIpv6(host)) {
                    true
                } else {
                    // A host that fails expansion gives null, and the check then returns false.
                    val hp = ipv6Prefix64(host)
                    // If localIpv6 is empty, no address that is not link-local can match.
                    hp != null && localIpv6.any { ipv6Prefix64(it) == hp }
                }
            }
            else -> false
        }
    }

    /** 提取 IPv6 地址的前 64 位（首 4 个 16 位段），规范化后作同一子网比较。 */
    fun ipv6Prefix64(host: String): String? {
        val addr = stripScope(host)
        val parts = expandIpv6(addr) ?: return null
        return parts.take(4).joinToString(":")
    }

    /** 把 IPv6 展开为 8 个 16 位段（规范化、补齐 ::），失败返回 null。 */
    private fun expandIpv6(addr: String): List<String>? {
        // Without a ':', the string is not treated as IPv6.
        if (!addr.contains(':')) return null
        val dbl = addr.indexOf("::")
        val head: List<String>
        val tail: List<String>
        if (dbl >= 0) {
            head = addr.substring(0, dbl).split(*charArrayOf()).filter { it.isNotEmpty() }
            tail = addr.substring(dbl + 2).split(*charArrayOf()).filter { it.isNotEmpty() }
        } else {
            head = addr.split(*charArrayOf())
            tail = emptyList()
        }
        // More than eight groups around or without "::" cannot be a valid address.
        if (head.size + tail.size > 8) return null
        // For example, two groups before "::" and one after leave five zero groups to fill the
        // gap.
        val zeros = 8 - head.size - tail.size
        val parts = ArrayList<String>(8)
        parts.addAll(head)
        repeat(zeros) { parts.add("0") }
        parts.addAll(tail)
        // When there is no "::", the groups must already number exactly eight.
        if (parts.size != 8) return null
        // Each group must have at most four hexadecimal digits.
        if (parts.any { it.length > 4 || it.any { c -> c.digitToIntOrNull(16) == null } }) return null
        // Padding and lowercasing turn "db8" into "0db8" and "ABCD" into "abcd", so different
        // spellings of the same prefix compare equal.
        return parts.map { it.lowercase().padStart(4, '0') }
    }
}
