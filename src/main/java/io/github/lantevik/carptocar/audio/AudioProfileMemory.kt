/*
 * Remembers negotiation outcomes per receiver, keyed by the normalised receiverKey. Callers read
 * an Entry with load, pass it to order to rank candidate profiles, and report the outcome through
 * recordWorking or recordRejected. Both record calls go through update, which reads the current
 * Entry, transforms it, and writes it back to the memory map and, when a Context exists, to
 * SharedPreferences, all under one lock. describe turns an Entry into display text.
 */
package io.github.lantevik.carptocar.audio

import android.content.Context
import android.content.SharedPreferences
import java.util.HashMap

/**
 * 音频参数协商记忆：按"接收端 identityText"分设备记住——
 *  - **可用档**：上次接通的 [AudioProfile]，[order] 时排在第一；
 *  - **被拒档**：被拒绝/拆链的那些档，[order] 时下沉到末尾；
 *  - 全部候选档都被拒时记为 [Entry.disabled]，[order] 不再给出任何音频档。
 * 有 [Context] 时落盘到 SharedPreferences，否则只存内存。
 */
object AudioProfileMemory {
    /**
     * Holds AudioProfile.key strings rather than profiles, so order matches candidates purely by
     * key.
     */
    data class Entry(val working: String? = null, val rejected: Set<String> = emptySet(), val disabled: Boolean = false) {
        /** 该设备还无任何学习记录（无可用档、无被拒档、未判定不兼容）。 */
        fun isEmpty(): Boolean = working == null && rejected.isEmpty() && !disabled
    }

    private const val FILE = "audio_profile_memory_v2"
    /**
     * Each stored preference name is one of these prefixes plus receiverKey, e.g. ok_car_unit_01.
     */
    private const val KEY_OK = "ok_"
    private const val KEY_REJECTED = "rejected_"
    private const val KEY_DISABLED = "disabled_"

    /**
     * update writes to this map on every call, but load reads it only when no Context is given.
     */
    private val memory = HashMap<String, Entry>()

    /**
     * Lowercase, runs of characters other than letters and digits (of any script) become "_", trimmed
     * and capped at 64, so "Car-Unit 01" becomes "car_unit_01"; blank input maps to "unknown".
     */
    fun receiverKey(identityText: String): String =
        identityText.lowercase().replace(Regex("[^\\p{L}\\p{N}]+"), "_").trim('_').take(64).ifBlank { "unknown" }

    /**
     * With a Context, the result comes only from SharedPreferences. A blank stored working key
     * reads as null, and missing keys give default values.
     */
    fun load(context: Context?, identityText: String): Entry {
        val key = receiverKey(identityText)
        val prefs = prefs(context) ?: return synchronized(memory) { memory[key] ?: Entry() }
        return Entry(
            working = prefs.getString(KEY_OK + key, null)?.takeIf { it.isNotBlank() },
            rejected = readKeys(prefs.getString(KEY_REJECTED + key, null)),
            disabled = prefs.getBoolean(KEY_DISABLED + key, false),
        )
    }

    /**
     * Marking a profile as working also removes it from rejected and clears disabled, so a
     * receiver judged incompatible can become usable again.
     */
    fun recordWorking(context: Context?, identityText: String, profileKey: String) =
        update(context, identityText) { it.copy(working = profileKey, rejected = it.rejected - profileKey, disabled = false) }

    /**
     * A rejection of the current working profile leaves the Entry unchanged. Example:
     * allCandidates {a,b} with rejected {a}, then rejecting b, gives disabled=true when
     * markExhausted is set.
     */
    fun recordRejected(
        context: Context?,
        identityText: String,
        profileKey: String,
        allCandidates: Set<String>,
        markExhausted: Boolean = true,
    ) = update(context, identityText) { e ->
        if (e.working == profileKey) e else {
            val rejected = e.rejected + profileKey
            e.copy(rejected = rejected, disabled = markExhausted && allCandidates.isNotEmpty() && allCandidates.all { it in rejected })
        }
    }

    /**
     * Stores empty values instead of deleting the keys. hasAny treats an empty rejected string and
     * disabled=false as no record.
     */
    fun reset(context: Context?, identityText: String) = update(context, identityText) { Entry() }

    /** 是否有任何学习记录（已有可用档 / 被拒档 / 已判定不兼容）。 */
    fun hasAny(context: Context?): Boolean {
        // With a Context, only stored values count: a true disabled flag, or a non-blank ok or
        // rejected string. The in-memory map is checked only when there is no Context.
        prefs(context)?.all?.let { all ->
            return !all.isEmpty() && all.any { (k, v) ->
                when {
                    k.startsWith(KEY_DISABLED) -> v == true
                    k.startsWith(KEY_OK) || k.startsWith(KEY_REJECTED) -> (v as? String)?.isNotBlank() == true
                    else -> false
                }
            }
        }
        return synchronized(memory) { memory.isNotEmpty() }
    }

    /** 清空全部记忆：记得的协商结果 / 不兼容判定一并忘掉，下次冷启动重学。 */
    fun clearAll(context: Context?) {
        // Clearing the file under the same lock as update keeps a concurrent record call from
        // interleaving with the wipe.
        synchronized(memory) {
            memory.clear()
            prefs(context)?.edit()?.clear()?.apply()
        }
    }

    /** 描述：已判定不兼容，或 可用=<key>，拆链=<key1/key2>，或"无"。 */
    fun describe(entry: Entry): String = when {
        // disabled is checked first, so it hides any working or rejected keys.
        entry.disabled -> "本车机音频已判定不兼容（只推视频）"
        entry.isEmpty() -> "无"
        else -> buildList {
            entry.working?.let { add("可用=$it") }
            // Sorting keeps the text stable, e.g. "可用=a，拆链=b/c".
            if (entry.rejected.isNotEmpty()) add("拆链=" + entry.rejected.sorted().joinToString("/"))
        }.joinToString("，")
    }

    /**
     * 把记忆"可用"放第一、"被拒"下沉；其余档**全部都被拒**时按原序回退。
     * 已判定不兼容时不给出任何档。
     */
    fun order(candidates: List<AudioProfile>, entry: Entry): List<AudioProfile> {
        // Example: candidates [A,B,C] with working=B and rejected={A} gives [B,C,A]. With
        // rejected={A,C}, every other candidate is rejected, so the result is [B,A,C] in the
        // original order.
        if (candidates.isEmpty()) return emptyList()
        if (entry.disabled) return emptyList()
        val byKey = candidates.associateBy { it.key }
        // Rejected keys that are no longer among the candidates are ignored.
        val rejected = entry.rejected.filter { it in byKey }.toSet()
        // A remembered working key missing from the candidates gives null, so no profile is
        // promoted.
        val working = candidates.firstOrNull { it.key == entry.working }
        val nonWorking = candidates.filter { it.key != working?.key }
        // 其余档全部被拒时不再区分，保持原序。
        val allRejected = nonWorking.isNotEmpty() && nonWorking.all { it.key in rejected }
        val preferred = if (allRejected) nonWorking else nonWorking.filterNot { it.key in rejected }
        val fallback = if (allRejected) emptyList() else nonWorking.filter { it.key in rejected }
        // distinctBy drops candidates with a duplicate key and keeps the first one.
        return listOfNotNull(working).plus(preferred).plus(fallback).distinctBy { it.key }
    }

    private fun prefs(context: Context?): SharedPreferences? =
        context?.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /**
     * Each change starts from load, which reads from disk when a Context is given. Running the
     * read, transform and write inside one lock stops concurrent record calls from losing each
     * other's changes.
     */
    private fun update(context: Context?, identityText: String, transform: (Entry) -> Entry) {
        val key = receiverKey(identityText)
        synchronized(memory) {
            val next = transform(load(context, identityText)).also { memory[key] = it }
            prefs(context)?.edit()?.apply {
                // A null working key removes the preference instead of storing an empty value.
                next.working?.let { putString(KEY_OK + key, it) } ?: remove(KEY_OK + key)
                // Stored as a sorted, comma-joined list, which readKeys parses back.
                putString(KEY_REJECTED + key, next.rejected.sorted().joinToString(","))
                putBoolean(KEY_DISABLED + key, next.disabled)
                apply()
            }
        }
    }

    /**
     * Trims each part and drops empty ones. A null or blank value gives an empty set.
     */
    private fun readKeys(raw: String?): Set<String> =
        raw?.split(',')?.mapNotNull { it.trim().takeIf(String::isNotEmpty) }?.toSet().orEmpty()
}
