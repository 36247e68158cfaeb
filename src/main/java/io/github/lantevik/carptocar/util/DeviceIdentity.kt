package io.github.lantevik.carptocar.util

import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.SystemClock
import android.provider.Settings
import java.io.File
import java.util.Locale

/** Resolves the device's Bluetooth MAC on device and lets callers override it. */
object DeviceIdentity {

    /** Android's redaction placeholder; never treated as a real identity. */
    const val PLACEHOLDER_MAC = "02:00:00:00:00:00"

    private const val PREFS = "settings"
    private const val KEY_MAC_OVERRIDE = "bt_mac_override"

    private val MAC_REGEX = Regex("([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}")

    // Cache for the system-resolved MAC. The user's override is loaded from
    // SharedPreferences once and then kept in memory.
    @Volatile
    private var cachedMac: String? = null
    @Volatile
    private var overrideMac: String? = null
    @Volatile
    private var overrideLoaded = false

    private const val RETRY_QUIET_MILLIS = 10_000L
    @Volatile
    private var lastAttemptAtMillis = 0L

    /**
     * The override if one is set, otherwise the system MAC (cached once resolved).
     * Falls back to the placeholder (never throws). Resolution attempts are
     * throttled unless forceRetry is set.
     */
    fun bluetoothMac(context: Context, forceRetry: Boolean = false): String {
        readOverride(context)?.let { return it }
        cachedMac?.let { return it }

        val now = SystemClock.uptimeMillis()
        // A failed resolution is not retried for 10 s after the previous attempt; callers in that
        // window get the placeholder. Once a MAC is cached, calls return before reaching this
        // check.
        if (!forceRetry && now - lastAttemptAtMillis < RETRY_QUIET_MILLIS) {
            return PLACEHOLDER_MAC
        }
        // Re-checked under the lock because another thread may have resolved the MAC or set an
        // override while this one waited.
        synchronized(this) {
            readOverride(context)?.let { return it }
            cachedMac?.let { return it }
            // Stamped before resolving, so threads arriving during a slow resolution are throttled
            // too.
            lastAttemptAtMillis = now

            val resolved = resolveViaSysfs()
                ?: resolveViaSettings(context)
                ?: resolveViaAdapter(context)
                ?: resolveViaShell()
                ?: PLACEHOLDER_MAC

            // The placeholder is never cached, so a later call can try again after the quiet
            // period.
            if (resolved != PLACEHOLDER_MAC) cachedMac = resolved
            return resolved
        }
    }

    /** The in-memory override if loaded, otherwise the cached system MAC, without resolving. */
    fun cachedBluetoothMac(): String? = overrideMac ?: cachedMac

    /** True when the user has supplied an override (for the setup guide / status). */
    fun hasOverride(context: Context): Boolean = readOverride(context) != null

    /**
     * Persists or clears the user-supplied identity override. Blank input clears
     * it. Returns the normalised MAC that was stored, the placeholder if cleared,
     * or null if the input was a non-blank value that is not a valid MAC.
     */
    fun setOverride(context: Context, raw: String?): String? {
        val trimmed = raw?.trim().orEmpty()
        if (trimmed.isEmpty()) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY_MAC_OVERRIDE).apply()
            overrideMac = null
            // The in-memory copy is set directly; apply() persists asynchronously and the
            // preferences are not re-read afterwards.
            overrideLoaded = true
            return PLACEHOLDER_MAC
        }
        val normalized = normalize(trimmed) ?: return null
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_MAC_OVERRIDE, normalized).apply()
        overrideMac = normalized
        overrideLoaded = true
        return normalized
    }

    /** The user-supplied override MAC, or null if none. */
    fun overrideBluetoothMac(context: Context): String? = readOverride(context)

    private fun readOverride(context: Context): String? {
        // overrideMac is written before overrideLoaded everywhere, so a lock-free reader that sees
        // loaded=true also sees the matching value.
        if (overrideLoaded) return overrideMac
        synchronized(this) {
            if (overrideLoaded) return overrideMac
            val stored = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_MAC_OVERRIDE, null)
            // A stored value that no longer normalises counts as no override.
            overrideMac = stored?.let { normalize(it) }
            overrideLoaded = true
            return overrideMac
        }
    }

    /** Normalises a hex string (any separators) to a canonical MAC, or null if invalid. */
    fun normalize(raw: String): String? {
        // Any separators are dropped, e.g. "aa-bb-cc-dd-ee-ff" becomes "AA:BB:CC:DD:EE:FF".
        val hex = raw.filter { it.isDigit() || it in 'a'..'f' || it in 'A'..'F' }
        if (hex.length != 12) return null
        val candidate = hex.chunked(2).joinToString(":").uppercase(Locale.ROOT)
        // isDigit also accepts non-ASCII digits, which this regex rejects.
        if (!MAC_REGEX.matches(candidate)) return null
        // Rejecting the placeholder keeps it from ever being stored as an override.
        if (candidate == PLACEHOLDER_MAC) return null
        return candidate
    }

    fun deviceName(context: Context): String = try {
        val manager = context.getSystemService(BluetoothManager::class.java)
        manager?.adapter?.name?.takeIf { it.isNotBlank() } ?: "iPhone"
    } catch (_: Exception) {
        "iPhone"
    }

    /** Last tier: query the bluetooth_address setting through a shell command. */
    private fun resolveViaShell(): String? = try {
        val result = SysShell.exec("content query --uri content://settings/secure/bluetooth_address", 4_000L)
        MAC_REGEX.find(result.output)?.value?.uppercase(Locale.ROOT)
    } catch (_: Exception) {
        null
    }

    private val SYSFS_MAC_PATHS = listOf(
        "/sys/class/bluetooth/hci0/address",
        "/sys/devices/virtual/bluetooth/hci0/address",
        "/sys/module/bluetooth/parameters/bdaddr",
    )

    private fun resolveViaSysfs(): String? {
        for (path in SYSFS_MAC_PATHS) {
            // An unreadable or throwing path falls through to the next one.
            runCatching {
                val file = File(path)
                if (!file.canRead()) return@runCatching
                val text = file.readText().trim()
                if (!MAC_REGEX.matches(text)) return@runCatching
                if (text == PLACEHOLDER_MAC) return@runCatching
                val upper = text.uppercase(Locale.ROOT)
                // runCatching is inline, so this returns from resolveViaSysfs itself.
                return upper
            }
        }
        return null
    }

    private fun resolveViaAdapter(context: Context): String? = try {
        val manager = context.getSystemService(BluetoothManager::class.java)
        val adapter = manager?.adapter
        // Looked up by reflection; any failure ends up in the catch and yields null.
        val method = (adapter?.javaClass ?: return null).getMethod("getAddress")
        val address = method.invoke(adapter) as? String ?: return null
        if (!MAC_REGEX.matches(address)) return null
        if (address == PLACEHOLDER_MAC) return null
        address.uppercase(Locale.ROOT)
    } catch (_: Exception) {
        null
    }

    /** Second tier: the hidden bluetooth_address secure setting. */
    private fun resolveViaSettings(context: Context): String? = try {
        val address = Settings.Secure.getString(context.contentResolver, "bluetooth_address")
        if (address == null) {
            null
        } else if (MAC_REGEX.matches(address) && address != PLACEHOLDER_MAC) {
            address.uppercase(Locale.ROOT)
        } else {
            null
        }
    } catch (_: Exception) {
        null
    }
}
