/*
 * Turns a head unit's identity signals into a Profile with two independent verdicts and a readable
 * identity key. The Era comes from the AirPlay features value, and the WifiGen comes from the
 * 0x1D01 send/receive identifier lists. classify appends human-readable reasons in a fixed order
 * (era, srcvers, Wi-Fi), and describe joins them into one log line. A separate set of functions
 * matches free identity text against brand keywords to pick a Variant.
 */
package io.github.lantevik.carptocar.iap2

import io.github.lantevik.carptocar.net.AirPlayFeatures

/**
 * 车机身份 → 单一画像判定的入口。
 *
 * **本类只做判定、不动状态、不写日志**：相同输入永远同一输出，便于单测枚举。
 *
 * 判定器同时回答两个正交问题：
 * - [Era]：车机走哪一代认证标准（由 AirPlay features bit38 判定）。
 * - [WifiGen]：车机用何代 Wi-Fi 消息协议（由 0x1D01 收/发清单判定）。
 */
object ReceiverProfile {

    /**
     * 车机认证标准。
     */
    enum class Era {
        PRE_HOMEKIT,       // features bit38 未置
        OPTIONAL_PAIRING,  // 可选配对档
        MODERN,            // bit38=HomeKitPairingAndEncrypt 已置
        UNKNOWN,
    }

    /**
     * Wi-Fi 消息协议代。
     *
     * 判据是 0x1D01 IdentifiersList：
     * - 含 0x5703/0x5702 → LEGACY。
     * - 清单完整（至少 10 项）但不含 0x5703/0x5702 → NEW：AP 信息由 0x4301 提供。
     * - 没收到清单，或清单稀疏 → UNKNOWN。
     */
    enum class WifiGen {
        LEGACY,    // 旧协议，清单声明 0x5703/0x5702
        NEW,       // 新协议，AP 信息走 0x4301
        UNKNOWN,
    }

    /**
     * 画像判定输入信号集；缺省为 null。
     */
    data class Signals(
        val name: String? = null,
        val model: String? = null,
        val manufacturer: String? = null,
        val features: Long? = null,
        val srcvers: String? = null,
        /** 0x1D01 IdentifiersList 中的发送标识符。 */
        val sendIds: Set<Int>? = null,
        /** 0x1D01 IdentifiersList 中的接收标识符。 */
        val receiveIds: Set<Int>? = null,
    )

    /**
     * Result of classify; reasons keep the order in which the checks ran: Era first, then srcvers,
     * then Wi-Fi.
     */
    data class Profile(
        val era: Era,
        val wifiGen: WifiGen,
        /** 车机身份键（原样，用户可读）。 */
        val identityKey: String,
        val reasons: List<String>,
    )

    fun classify(s: Signals): Profile {
        val reasons = mutableListOf<String>()

        // ── Era：由 AirPlay features 是否声明配对决定 ──
        val pairing = AirPlayFeatures.supportsPairing(s.features)
        /**
         * A null from supportsPairing gives UNKNOWN and adds no reason; only the false and true
         * outcomes record the features evidence.
         */
        val era = when {
            pairing == null -> {
                Era.UNKNOWN
            }
            pairing == false -> {
                val featStr = s.features?.toString(16)?.let { "0x$it" } ?: "?"
                reasons += "features($featStr) 无 bit38=HK_PAIRING_AND_ENCRYPT"
                Era.PRE_HOMEKIT
            }
            else -> {
                reasons += "features bit38=HK_PAIRING_AND_ENCRYPT 已声明"
                Era.MODERN
            }
        }
        if (s.srcvers != null) reasons += "srcvers=${s.srcvers}"

        // srcvers 提示仅记入依据，不改变判定结果
        if (era != Era.PRE_HOMEKIT && s.srcvers != null) {
            // srcvers is parsed as a decimal and scaled by 100, so "280.1" becomes 28010 and falls
            // in range. A non-numeric string becomes 0 and is skipped. The hint is added only
            // while era is UNKNOWN and never changes the verdict.
            val versionInt = ((s.srcvers.toDoubleOrNull() ?: 0.0) * 100).toInt()
            if (versionInt in 1..365_99 && era == Era.UNKNOWN) {
                reasons += "srcvers 提示 v280 可选配对档（仅先验）"
            }
        }

        // ── WifiGen：由 0x1D01 收/发清单决定 ──
        val wifiGen = when {
            // Branch order matters: an explicit 0x5703 send id or 0x5702 receive id yields LEGACY
            // even in a long list. An empty but non-null set passes this branch and is then judged
            // by the count.
            s.sendIds == null && s.receiveIds == null -> {
                reasons += "0x1D01 未提供收/发清单"
                WifiGen.UNKNOWN
            }
            (s.sendIds?.contains(0x5703) == true) || (s.receiveIds?.contains(0x5702) == true) -> {
                reasons += "清单声明 0x5703/0x5702（旧协议在场）"
                WifiGen.LEGACY
            }
            ((s.sendIds?.size ?: 0) + (s.receiveIds?.size ?: 0)) >= 10 -> {
                // The count sums both sets, so 6 send ids plus 4 receive ids (10) give NEW, while
                // a total of 9 stays UNKNOWN.
                reasons += "清单完整（${(s.sendIds?.size ?: 0) + (s.receiveIds?.size ?: 0)} 项）仍无 0x5703/0x5702——AP 信息由 0x4301 提供"
                WifiGen.NEW
            }
            else -> {
                reasons += "清单稀疏且未声明 0x5703/0x5702——不构成「新协议」证据，保守按旧协议（超时兜底）"
                WifiGen.UNKNOWN
            }
        }

        return Profile(
            era = era,
            wifiGen = wifiGen,
            identityKey = identityKeyOf(s),
            reasons = reasons,
        )
    }

    /**
     * 车机身份键：非空白的 name / model / manufacturer 以空格拼接；全部为空时为 "unknown"。
     */
    fun identityKeyOf(s: Signals): String {
        // Blank parts are dropped before joining, so name "X", a null model and manufacturer " "
        // give "X". The fallback applies only when all three are null or blank.
        val identityParts = listOf(s.name, s.model, s.manufacturer).filterNot { it.isNullOrBlank() }
        return identityParts.joinToString(" ").ifBlank { "unknown" }
    }

    /** 一行日志描述。 */
    fun describe(p: Profile): String =
        "PROFILE: era=${p.era} wifiGen=${p.wifiGen} key=${MfiLengthMemory.receiverKey(p.identityKey)} " +
            "依据[${p.reasons.joinToString("；")}]"

    // ── 车机变体识别 ───

    /** 车机变体标签。 */
    enum class Variant {
        AUDI_MIB3,  // 奥迪 MIB3 主机（MFi 20B 单档 + 0x5703 五轮交接重试）
        GENERIC,    // 未识别：通用参数
    }

    /**
     * 判定变体标签：身份文本（不区分大小写）含 "audi"，或同时含 "delphi" 与 "mib"，
     * 即为 [Variant.AUDI_MIB3]。
     */
    fun variantOf(identityText: String): Variant {
        // Matching is by lowercase substring, so "audi" in any case, even inside a longer word,
        // selects AUDI_MIB3.
        val text = identityText.lowercase()
        return when {
            "audi" in text -> Variant.AUDI_MIB3
            "delphi" in text && "mib" in text -> Variant.AUDI_MIB3
            else -> Variant.GENERIC
        }
    }

    /** 是否奥迪 MIB3。 */
    fun isAudiMib3(identityText: String): Boolean = variantOf(identityText) == Variant.AUDI_MIB3

    /** 一行可读的变体描述。 */
    fun describeVariant(variant: Variant): String = when (variant) {
        Variant.AUDI_MIB3 -> "奥迪 MIB3 专版（MFi 20B 单档 + 0x5703 五轮交接重试）"
        Variant.GENERIC -> "通用参数"
    }
}
