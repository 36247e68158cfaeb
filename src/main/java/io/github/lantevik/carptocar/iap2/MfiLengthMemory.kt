/*
 * Keeps, per car key, which MFi challenge lengths went silent, were rejected or succeeded, and
 * turns that into the order tried in the next session. Every record call goes through update,
 * which under one lock loads the entry, transforms it, and writes it to the in-process map and,
 * when a Context is given, to SharedPreferences. load reads preferences when it can and the map
 * otherwise.
 */
package io.github.lantevik.carptocar.iap2

import android.content.Context
import android.content.SharedPreferences
import io.github.lantevik.carptocar.audio.AudioProfileMemory

/**
 * MFi 挑战长度记忆 · 按接收器身份持久化，重启后免重试。
 * 成功（succeeded）的长度排第一；沉默（silent）与被拒（rejected）的长度下沉到末尾。
 * 有 [Context] 时落盘到 SharedPreferences，否则只存进程内。
 */
object MfiLengthMemory {

    data class Entry(
        val silent: Set<Int> = emptySet(),
        val rejected: Set<Int> = emptySet(),
        val succeeded: Int? = null,
    ) {
        /** 该接收器还无任何学习记录。 */
        fun isEmpty(): Boolean = silent.isEmpty() && rejected.isEmpty() && succeeded == null
    }

    /** The same per-car key as the audio memory's. */
    fun receiverKey(identityText: String): String = AudioProfileMemory.receiverKey(identityText)

    fun load(context: Context?, identityText: String): Entry {
        val key = receiverKey(identityText)
        // Without a Context the in-process map is the only store; an unknown key gives an empty
        // Entry.
        val prefs = prefs(context) ?: return synchronized(memory) { memory[key] ?: Entry() }
        return Entry(
            silent = readLengths(prefs.getString(KEY_SILENT + key, null)),
            rejected = readLengths(prefs.getString(KEY_REJECTED + key, null)),
            succeeded = prefs.getInt(KEY_OK + key, 0).takeIf { it > 0 },
        )
    }

    /** 记录沉默；若与记忆中的成功长度相同，顺带剔除成功重新学习。 */
    fun recordSilent(context: Context?, identityText: String, length: Int) =
        update(context, identityText, length) {
            it.copy(silent = it.silent + length, succeeded = it.succeeded.takeIf { ok -> ok != length })
        }

    /** 记录成功长度，并把它从沉默/被拒集中移出。 */
    fun recordSuccess(context: Context?, identityText: String, length: Int) =
        update(context, identityText, length) {
            Entry(silent = it.silent - length, rejected = it.rejected - length, succeeded = length)
        }

    fun recordRejected(context: Context?, identityText: String, length: Int) =
        update(context, identityText, length) {
            // Unlike a success, a rejection leaves the length in the silent set; orderAttempts
            // still places it in the rejected tier.
            it.copy(rejected = it.rejected + length, succeeded = it.succeeded.takeIf { ok -> ok != length })
        }

    /**
     * 本轮尝试顺序：成功过的长度第一，其次基线里未沉默/未被拒的，再沉默过的，最后被拒的。
     * 例：基线 20/32/16，记忆成功 16、沉默 20 → 16/32/20。
     */
    fun orderAttempts(baseline: List<Int>, entry: Entry): List<Int> {
        val fresh = baseline.filter { it !in entry.silent && it !in entry.rejected }
        val silent = baseline.filter { it in entry.silent && it !in entry.rejected }
        val rejected = baseline.filter { it in entry.rejected }
        // distinct removes the succeeded length where it reappears in a tier. A succeeded length
        // outside the baseline still goes first: baseline 20 with succeeded 32 gives 32/20.
        return (listOfNotNull(entry.succeeded) + fresh + silent + rejected).distinct()
    }

    /** 一行描述：成功=20B，静默=16/32B，被拒=…；无记录时为"无"。 */
    fun describe(entry: Entry): String = if (entry.isEmpty()) "无" else buildList {
        entry.succeeded?.let { add("成功=${it}B") }
        if (entry.silent.isNotEmpty()) add("静默=" + entry.silent.sorted().joinToString("/") + "B")
        if (entry.rejected.isNotEmpty()) add("被拒=" + entry.rejected.sorted().joinToString("/") + "B")
    }.joinToString("，")

    private fun update(context: Context?, identityText: String, length: Int, transform: (Entry) -> Entry) {
        // A length of 0 means no challenge was pending; nothing is learned from it.
        if (length <= 0) return
        val key = receiverKey(identityText)
        synchronized(memory) {
            // Load, transform and store share one lock, so two records for the same car cannot
            // overwrite each other.
            val next = transform(load(context, identityText)).also { memory[key] = it }
            prefs(context)?.edit()?.apply {
                next.succeeded?.let { putInt(KEY_OK + key, it) } ?: remove(KEY_OK + key)
                // An empty set is written as an empty string, which readLengths turns back into an
                // empty set.
                putString(KEY_SILENT + key, next.silent.sorted().joinToString(","))
                putString(KEY_REJECTED + key, next.rejected.sorted().joinToString(","))
                // apply writes to disk asynchronously, but later reads through the same
                // preferences see the change at once.
                apply()
            }
        }
    }

    private fun readLengths(raw: String?): Set<Int> =
        raw?.split(',')?.mapNotNull { it.trim().toIntOrNull() }?.toSet().orEmpty()

    private fun prefs(context: Context?): SharedPreferences? =
        context?.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    private const val FILE = "mfi_length_memory"
    private const val KEY_OK = "ok_"
    private const val KEY_SILENT = "silent_"
    private const val KEY_REJECTED = "rejected_"
    // 进程内记忆：context=null 时的回退存储。
    private val memory = HashMap<String, Entry>()
}
