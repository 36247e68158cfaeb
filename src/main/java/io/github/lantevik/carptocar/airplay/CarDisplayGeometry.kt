/*
 * Turns the `displays` list of a decoded `/info` map into `Screen` records, picks one screen as
 * the default source size, and formats screens for diagnostics. `screens` reads each entry loosely
 * and drops entries without a usable width or height. `select` then chooses one of them, using
 * `MAIN_FIRST` only when at least one screen has a `type`. `fromInfo` runs `screens`, `select` and
 * `toSize` in that order. Each `Size` records the keys its width and height were read from.
 */
package io.github.lantevik.carptocar.airplay

/**
 * 从 `/info` 的 `displays[]` 取得车机所用分辨率。
 *
 * 宽高依次尝试 `widthPixels/WidthPhysical/widthPhysical/width/pixelWidth`（高同理）。
 * 多屏时的排序键：`type == 0` 先，其它有 `type` 的次之，缺 `type` 的最后；再用 type、面积、maxFPS、
 * 列出顺序打破并列。
 */
object CarDisplayGeometry {

    /** 一次解析出的屏——[index] 是在 `displays` 中的位置。 */
    data class Screen(
        val index: Int,
        val width: Int,
        val height: Int,
        val type: Int?,
        val uuid: String?,
        val maxFps: Int,
        val widthKey: String,
        val heightKey: String,
    ) {
        /**
         * Widens each side to Long before multiplying, so the product is computed in 64 bits.
         */
        val area: Long get() = width.toLong() * height.toLong()
        val text: String get() = "${width}×${height}"

        fun describe(): String {
            val t = type?.let { " type=$it" }.orEmpty()
            val fps = if (maxFps > 0) " maxFPS=$maxFps" else ""
            // Only the first 8 characters of the uuid are kept, to keep the line short.
            val u = uuid?.take(8)?.let { " uuid=$it" }.orEmpty()
            return "displays[$index] $text$t$fps$u"
        }
    }

    /**
     * 包成“可写进 sourceSize + 能说清来源”的形态。
     */
    data class Size(val width: Int, val height: Int, val source: String) {
        val text: String get() = "${width}×${height}"
    }

    /**
     * 从 `/info` 的 map 里解析出所有可读宽高的 displays——**不挑、不排序，只读进来**。
     */
    fun screens(root: Map<*, *>?): List<Screen> {
        // A null root, a missing `displays` key or a non-list value gives an empty list instead of
        // throwing.
        val displays = root?.get("displays") as? List<*> ?: return emptyList()
        return displays.mapIndexedNotNull { index, raw ->
            val item = raw as? Map<*, *> ?: return@mapIndexedNotNull null
            // Entries that are dropped still use up an index, so `index` is the position in the
            // raw list. For example, if `displays[0]` has no width, the first Screen has index 1.
            val (w, widthKey) = firstPositive(item, WIDTH_KEYS) ?: return@mapIndexedNotNull null
            val (h, heightKey) = firstPositive(item, HEIGHT_KEYS) ?: return@mapIndexedNotNull null
            Screen(
                index = index,
                width = w,
                height = h,
                type = intOrNull(item["type"])?.takeIf { it >= 0 },
                uuid = uuidText(item["uuid"] ?: item["UUID"] ?: item["displayUUID"]),
                maxFps = positiveInt(item["maxFPS"]) ?: 0,
                widthKey = widthKey,
                heightKey = heightKey,
            )
        }
    }

    /**
     * 非交互式默认选择。交互场景可走 [screens] + [sizeOf]。
     * 只要有一屏带 `type` 就按 [MAIN_FIRST] 排序取第一，否则取列出的第一项。
     */
    fun select(screens: List<Screen>): Screen? = when {
        // With two or more screens and none of them typed, the first listed screen is chosen
        // without sorting.
        screens.isEmpty() -> null
        // 单屏没必要选，且要保 /info 没写 type 时的兼容。
        screens.size == 1 -> screens.first()
        // 多屏按「type → 面积 → maxFPS → 列出顺序」排。
        screens.any { it.type != null } -> screens.sortedWith(MAIN_FIRST).first()
        else -> screens.first()
    }

    /** 便捷：一步到位拿默认选的 [Size]。 */
    fun fromInfo(root: Map<*, *>?): Size? = select(screens(root))?.toSize()

    /** 把某一屏包成可写进 sourceSize 的 [Size]。 */
    fun sizeOf(screen: Screen): Size = screen.toSize()

    /**
     * For example, this gives the source `/info displays[1].widthPixels×heightPixels`.
     */
    private fun Screen.toSize() = Size(
        width = width,
        height = height,
        source = "/info displays[$index].$widthKey×$heightKey",
    )

    /** 诊断单行——塞进 `/info` 状态 / 日志用。 */
    fun describe(screens: List<Screen>): String =
        if (screens.isEmpty()) "/info displays 无可解析项"
        else screens.joinToString("；") { it.describe() }

    /**
     * Tries the keys in list order and returns the first value that `positiveInt` accepts. A key
     * that is present but invalid falls through to the next spelling: widthPixels=0 with
     * width=1920 gives (1920, "width").
     */
    private fun firstPositive(
        item: Map<*, *>,
        keys: List<String>,
    ): Pair<Int, String>? {
        for (k in keys) {
            positiveInt(item[k])?.let { return it to k }
        }
        return null
    }

    /** 宽松把值拧成 Int——Number / 字符串都接，非正或超过 [MAX_SIDE] 无效。 */
    fun positiveInt(raw: Any?): Int? {
        // Numbers and numeric strings both go through Double, so "1920.0" is accepted.
        val n = when (raw) {
            is Number -> raw.toDouble()
            is String -> raw.trim().toDoubleOrNull()
            else -> null
        } ?: return null
        // NaN is rejected explicitly because every comparison with NaN is false. Values are
        // truncated, so 1920.7 becomes 1920.
        if (n.isNaN() || n <= 0.0 || n > MAX_SIDE) return null
        return n.toInt()
    }

    /**
     * Strings must be whole integers here: "0.0" gives null, which `screens` then treats as a
     * missing type.
     */
    private fun intOrNull(raw: Any?): Int? = when (raw) {
        is Number -> raw.toInt()
        is String -> raw.trim().toIntOrNull()
        else -> null
    }

    /** 把 displays[] 里的 `uuid` 拧成文本——可能是 String / ByteArray(16 字节时按 UUID 格式) / Number。 */
    private fun uuidText(raw: Any?): String? = when (raw) {
        null -> null
        is String -> raw.takeIf { it.isNotBlank() }
        is ByteArray -> when {
            // Sixteen bytes are grouped 8-4-4-4-12 in hex. Any other length is plain hex with no
            // dashes.
            raw.size == 16 -> {
                val hex = raw.joinToString("") { "%02x".format(it) }
                "${hex.substring(0, 8)}-${hex.substring(8, 12)}-${hex.substring(12, 16)}-${hex.substring(16, 20)}-${hex.substring(20)}"
            }
            else -> raw.joinToString("") { "%02x".format(it) }
        }
        is Number -> raw.toString()
        else -> raw.toString().takeIf { it.isNotBlank() }
    }

    // 排序：type=0 先、其它 type 次之、缺 type 最后 → type 小 先 → 面积大 先 → maxFPS 高 先 → 列出顺序 先。
    private val MAIN_FIRST: Comparator<Screen> =
        compareBy<Screen> {
            // A type-0 screen beats a larger type-1 screen. Screens of the same rank then sort by
            // smaller type, so type 2 comes before type 3.
            when {
                it.type == 0 -> 0
                it.type != null -> 1
                else -> 2
            }
        }
            .thenBy { it.type ?: Int.MAX_VALUE }
            .thenByDescending { it.area }
            .thenByDescending { it.maxFps }
            .thenBy { it.index }

    /**
     * The order of the list sets precedence when an entry carries more than one spelling.
     */
    private val WIDTH_KEYS = listOf("widthPixels", "WidthPhysical", "widthPhysical", "width", "pixelWidth")
    private val HEIGHT_KEYS = listOf("heightPixels", "HeightPhysical", "heightPhysical", "height", "pixelHeight")

    private const val MAX_SIDE = 8192
}
