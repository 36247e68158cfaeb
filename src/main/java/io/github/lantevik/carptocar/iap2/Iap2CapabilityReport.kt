/*
 * Turns the raw message IDs a head unit declares into readable log lines. groupOf sorts each ID
 * into a Group using fixed values and ranges, and describe adds a name from Iap2MessageIds when
 * one exists. report writes its lines in a set order: the whole list, one line per non-empty
 * group, the IDs that have no name, and then a hint about navigation. Nothing is stored, so each
 * call builds its output only from the ids and the log callback it receives.
 */
package io.github.lantevik.carptocar.iap2

/**
 * 车机一侧的 **能力解读**：车机声明的是一串原始消息 ID，本表把它们按功能域归纳、点名，
 * 日志里能直接看出各 ID 属于哪一类、叫什么名字。
 */
object Iap2CapabilityReport {

    /**
     * The order of the entries decides the order of the per-group lines in report, and label is
     * the text printed for each group.
     */
    enum class Group(val label: String) {
        IDENT("识别/MFi"),
        WIRELESS("无线/WiFi"),
        NAVIGATION("导航引导"),
        MEDIA("媒体"),
        TELEPHONY("通话/通讯录"),
        POWER("电源"),
        HID("HID/输入"),
        EA("EA 会话"),
        VEHICLE("车辆状态"),
        UNKNOWN("其他/未知"),
    }

    /** 按消息 ID 归组，未覆盖的落入 UNKNOWN。 */
    fun groupOf(id: Int): Group = when (id) {
        // The branches do not overlap, so each ID matches exactly one group or none. For example,
        // 0x5210 falls in 0x5200..0x52FF and gives NAVIGATION, while 0x4E08 sits just below the
        // WIRELESS range and gives UNKNOWN.
        0x1D00, 0x1D01, 0x1D02, 0x1D03 -> Group.IDENT
        in 0xAA00..0xAA0F -> Group.IDENT
        0x4300, 0x4301, 0x5702, 0x5703 -> Group.WIRELESS
        in 0x4E09..0x4E0F -> Group.WIRELESS
        in 0x5200..0x52FF -> Group.NAVIGATION
        in 0x5000..0x50FF -> Group.MEDIA
        in 0x4150..0x415F -> Group.TELEPHONY
        0x4170, 0x4171 -> Group.TELEPHONY
        in 0xAE00..0xAEFF -> Group.POWER
        in 0x6800..0x68FF -> Group.HID
        in 0xEA00..0xEAFF -> Group.EA
        in 0xA100..0xA1FF -> Group.VEHICLE
        else -> Group.UNKNOWN
    }

    /** [Iap2MessageIds] 能给出名字的 ID（没有名字时 nameOf 返回 0x… 形式）。 */
    fun hasName(id: Int): Boolean = !Iap2MessageIds.nameOf(id).startsWith("0x")

    /** 单个 ID 的可读描述：有名字为 `0x%04x(名字)`，没名字为 `0x%04x`。 */
    fun describe(id: Int): String =
        if (hasName(id))
            "0x%04x(%s)".format(id, Iap2MessageIds.nameOf(id))
        else
            "0x%04x".format(id)

    /**
     * 把一组 ID 先整体打印，再按功能域分组打印，然后单独点出 [Iap2MessageIds] 里没有名字的 ID，
     * 最后给出导航引导相关的提示。[linePrefix] 给每行加前缀，区分是谁报的。
     * [isReceiveList] 为 true 时，无论是否含导航引导都会给出是否接受导航数据的提示；
     * 为 false 时只在含导航引导时提示。
     */
    fun report(log: (String) -> Unit, linePrefix: String, kind: String, ids: List<Int>, isReceiveList: Boolean) {
        // An empty list logs this one line and returns, so no group, unnamed or navigation lines
        // appear even when isReceiveList is true.
        if (ids.isEmpty()) {
            log("${linePrefix}车机$kind=空（车机未声明任何 ID）")
            return
        }
        // The full list keeps the input order and any duplicates; %04x prints lowercase hex, so
        // 0x1D00 shows as 0x1d00.
        log("${linePrefix}车机$kind(${ids.size})=" + ids.joinToString(" ") { "0x%04x".format(it) })
        // Only groups that have at least one ID become keys, which is why the lookup below can
        // skip missing groups with continue.
        val grouped = ids.groupBy { groupOf(it) }
        // Looping over the enum rather than the map keeps the output in declaration order,
        // whatever order the IDs arrived in.
        for (g in Group.values()) {
            val list = grouped[g] ?: continue
            log("${linePrefix}$kind·${g.label}(${list.size})=" + list.joinToString(" ") { describe(it) })
        }
        // 没名字的 ID 单独列出，免得混在分组里漏看。
        val privIds = ids.filter { !hasName(it) }
        if (privIds.isNotEmpty()) {
            log(
                "${linePrefix}${kind}中的陌生 ID(${privIds.size})=" +
                    privIds.joinToString(" ") { "0x%04x".format(it) } +
                    "（iAP2 目录无此号，需按报文体反推）"
            )
        }
        // orEmpty covers the case where no NAVIGATION key exists because no ID fell in that range.
        val nav = grouped[Group.NAVIGATION].orEmpty()
        // A list that is not a receive list and has no navigation IDs logs no hint at all. For
        // example, [0x5000] with isReceiveList false produces only the full-list line and the
        // MEDIA line.
        if (nav.isNotEmpty() && isReceiveList) {
            log(
                "${linePrefix}★ ${kind}声明导航引导(${nav.size})=" +
                    nav.joinToString(" ") { describe(it) } +
                    " → 车机接受 CarPlay 导航数据（MIB3 4398/CL3B 起）；本程序尚未发送，这就是复现入口"
            )
        } else if (nav.isNotEmpty()) {
            log(
                "${linePrefix}★ ${kind}含导航引导(${nav.size})=" +
                    nav.joinToString(" ") { describe(it) } +
                    " → 车机会主动下发导航相关消息，注意抓它的报文体（订阅请求或 maneuver 样本）"
            )
        } else if (isReceiveList) {
            log("${linePrefix}${kind}无导航引导(0x52xx) → 车机不接受 CarPlay 导航数据，升级后仪表/HUD 也不会出箭头")
        }
    }
}
