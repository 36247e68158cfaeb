/*
 * Remembers, per receiver key, which 0x4300 body variant a receiver answered and which variants
 * stayed silent, so later attempts skip the silent ones. nextVariant prefers the stored ok
 * variant, otherwise the first ORDER entry not marked silent; recordSilent updates this state and
 * returns the next variant to try. With a Context the state lives in a private SharedPreferences
 * file, with a null Context in a synchronized in-process map, so the two stores never see each
 * other's entries.
 */
package io.github.lantevik.carptocar.iap2

import android.content.Context
import android.content.SharedPreferences

/**
 * 0x4300 body 变体记忆 · 按接收器身份持久化，重启后免重试。
 * 学习顺序：先 modern 嵌套，再 legacy 平铺；成功（ok）后固定使用，沉默（silent）的变体依次跳过。
 * NONE（不发 0x4300）仅作学习终点 sentinel，不写 silent 集。
 */
object AvailabilityBodyMemory {

    // modern 嵌套优先，legacy 平铺作降级；NONE 仅作终点 sentinel。
    val ORDER: List<Variant> =
        listOf(Variant.MODERN_NESTED, Variant.LEGACY_FLAT, Variant.NONE)

    /**
     * Delegates to MfiLengthMemory.receiverKey, so both memories derive the same key from the same
     * identity text.
     */
    fun receiverKey(identityText: String): String = MfiLengthMemory.receiverKey(identityText)

    /** 下一个要尝试的变体：已记成功的优先，否则取 ORDER 中首个未沉默的。 */
    fun nextVariant(context: Context?, identityText: String): Variant {
        readOk(context, identityText)?.let { return it }
        val silent = readSilent(context, identityText)
        // Example: silent = {MODERN_NESTED} gives LEGACY_FLAT; silent = {MODERN_NESTED,
        // LEGACY_FLAT} gives NONE.
        return ORDER.firstOrNull { it.name !in silent } ?: Variant.NONE
    }

    fun silentDescription(context: Context?, identityText: String): String {
        val silent = readSilent(context, identityText)
        // Lists silent names in ORDER sequence, not insertion order, e.g.
        // MODERN_NESTED/LEGACY_FLAT.
        return if (silent.isEmpty()) "无" else ORDER.filter { it.name in silent }.joinToString("/") { it.name }
    }

    /** 记录当前变体沉默。
     *  若与记忆中的成功变体相同，顺带剔除 OK 重新学习。
     *  NONE 是终点 sentinel，不入 silent 集、不动 ok。返回下一个变体。 */
    fun recordSilent(
        context: Context?,
        identityText: String,
        variant: Variant,
    ): Variant {
        if (variant == Variant.NONE) return Variant.NONE
        val key = receiverKey(identityText)
        val newSilent = readSilent(context, identityText) + variant.name
        val ok = readOk(context, identityText)
        // 与当前变体相同就把记忆里的成功变体剔除
        val keepOk = if (ok != null && ok != variant) ok else null
        store(context, key, keepOk, newSilent)
        return nextVariant(context, identityText)
    }

    /** 记录成功变体并清空沉默集。 */
    fun recordSuccess(context: Context?, identityText: String, variant: Variant) {
        store(context, receiverKey(identityText), variant, emptySet())
    }

    private fun readOk(context: Context?, identityText: String): Variant? {
        val key = receiverKey(identityText)
        val name = if (context == null) {
            synchronized(memory) { memory[key]?.first }
        } else {
            prefs(context).getString(KEY_OK + key, null)
        }
        // Missing or unknown names map to null rather than throwing.
        return ORDER.firstOrNull { it.name == name }
    }

    private fun readSilent(context: Context?, identityText: String): Set<String> {
        val key = receiverKey(identityText)
        if (context == null) return synchronized(memory) { memory[key]?.second }.orEmpty()
        val joined = prefs(context).getString(KEY_SILENT + key, null) ?: return emptySet()
        // Stored as a comma-joined list; blank pieces are dropped.
        return joined.split(',').map { it.trim() }.filter { it.isNotEmpty() }.toSet()
    }

    private fun store(context: Context?, key: String, ok: Variant?, silent: Set<String>) {
        // Keeps only names found in ORDER, in ORDER's sequence, so the stored text is stable.
        val silentNames = ORDER.filter { it.name in silent }.map { it.name }
        if (context == null) {
            synchronized(memory) { memory[key] = ok?.name to silentNames.toSet() }
            return
        }
        val editor = prefs(context).edit()
        if (ok != null) editor.putString(KEY_OK + key, ok.name) else editor.remove(KEY_OK + key)
        if (silentNames.isEmpty()) {
            editor.remove(KEY_SILENT + key)
        } else {
            editor.putString(KEY_SILENT + key, silentNames.joinToString(","))
        }
        // apply writes to disk asynchronously, but the reads that follow in recordSilent already
        // see the new values.
        editor.apply()
    }

    private fun prefs(context: Context): SharedPreferences = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    private const val FILE = "availability_body_memory"
    private const val KEY_OK = "ok_"
    private const val KEY_SILENT = "silent_"
    // 进程内记忆：context=null 时的回退存储。
    private val memory = HashMap<String, Pair<String?, Set<String>>>()

    enum class Variant(val label: String) {
        MODERN_NESTED("新版嵌套体 transportId=蓝牙MAC"),
        LEGACY_FLAT("老版平铺体 DeviceIdentifier"),
        NONE("不发 0x4300"),
    }
}
