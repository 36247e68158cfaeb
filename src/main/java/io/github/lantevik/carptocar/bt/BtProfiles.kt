/*
 * Finds and drops a remote device's connections on three Bluetooth profiles through cached profile
 * proxies, without touching pairing. connectedNames checks each profile's proxy for the address.
 * disconnect takes that snapshot, sends a reflective disconnect only to the profiles found
 * connected, and then polls until nothing is connected, with a device-level disconnect as a
 * fallback. Every check goes through proxy(), which keeps proxies in a map guarded by its own lock
 * and can block up to 1200 ms for a new one, so these calls belong on a background thread.
 */
package io.github.lantevik.carptocar.bt

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/**
 * 通过 BluetoothProfile 代理对指定设备逐个 profile 发 disconnect。**不碰任何配对 / 绑定态**；
 * profile 1=HFP(通话) / 2=A2DP(音频) / 22=LEAudio。
 *
 * 包含"等连接真正断开"的轮询。
 */
object BtProfiles {

    private const val TAG = "BT-PROFILE"

    /**
     * This order sets both the probe order and the disconnect order, and names appear in results
     * in this order.
     */
    private val profiles = intArrayOf(
        BluetoothProfile.HEADSET,
        BluetoothProfile.A2DP,
        BluetoothProfile.LE_AUDIO,
    )

    private fun profileName(profile: Int): String = when (profile) {
        BluetoothProfile.HEADSET -> "通话(HFP)"
        BluetoothProfile.A2DP -> "音频(A2DP)"
        BluetoothProfile.LE_AUDIO -> "低功耗音频(LE)"
        else -> "profile#$profile"
    }

    /** 不发起任何修改，安静地列出对 [address] 仍处于连接状态的 profile 名称。 */
    fun connectedNames(context: Context, address: String): List<String> {
        val present = mutableListOf<String>()
        for (p in profiles) {
            val proxy = proxy(context, p)
            // A missing proxy or any exception from the query counts as not connected. On the main
            // thread an uncached proxy comes back null, so the list can be empty even while the
            // device is connected.
            val connectedHere = proxy != null && try {
                proxy.connectedDevices.any { it.address.equals(address, true) }
            } catch (_: Throwable) {
                false
            }
            if (connectedHere) present += profileName(p)
        }
        return present
    }

    /**
     * 逐个 profile 向 [device] 发 disconnect，返回断开前仍处于连接状态的 profile 名称列表。
     */
    fun disconnect(context: Context, device: BluetoothDevice): List<String> {
        // If the address can't be read, nothing is disconnected and an empty list is returned.
        val address = try { device.address } catch (t: SecurityException) {
            return emptyList()
        }
        val present = connectedNames(context, address)
        if (present.isEmpty()) return emptyList()
        for (p in profiles) {
            // present holds display names, so each profile is matched back through profileName.
            if (!present.contains(profileName(p))) continue
            val proxy = proxy(context, p) ?: continue
            disconnectProfile(proxy, device)
        }
        // profile 断开是异步的；超时仍未断开时反射调用 BluetoothDevice.disconnect() 兜底。
        if (!awaitDisconnected(context, address, timeoutMs = 1500)) {
            // Failures of the reflective call are swallowed, the result of the second wait isn't
            // checked, and present is returned either way.
            runCatching { BluetoothDevice::class.java.getMethod("disconnect").invoke(device) }
            awaitDisconnected(context, address, timeoutMs = 500)
        }
        return present
    }

    fun stillConnected(context: Context, address: String): List<String> = connectedNames(context, address)

    /**
     * 轮询直到 [address] 不再有任何已连接的 profile，或超时返回 false。
     */
    private fun awaitDisconnected(context: Context, address: String, timeoutMs: Long): Boolean {
        val deadline = SystemClock.uptimeMillis() + timeoutMs
        // The loop checks every 120 ms, so a 1500 ms wait makes at most about 13 checks plus a
        // last one after the deadline; an interrupt returns false at once.
        while (SystemClock.uptimeMillis() < deadline) {
            if (connectedNames(context, address).isEmpty()) return true
            try {
                Thread.sleep(120)
            } catch (_: InterruptedException) {
                return false
            }
        }
        return connectedNames(context, address).isEmpty()
    }

    // ---- Proxy 获取 ----

    private val proxies = java.util.HashMap<Int, BluetoothProfile>()

    /**
     * **必须在后台线程调用**——getProfileProxy 的 ServiceListener 回调会被主线程上的同步等待阻塞。
     * 检测到主线程直接返回 null。
     */
    private fun proxy(context: Context, profile: Int): BluetoothProfile? {
        // A cached proxy is returned before the main-thread check, so this path works on any
        // thread.
        synchronized(proxies) { proxies[profile]?.let { return it } }
        val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
            ?: return null
        val adapter = manager.adapter ?: return null
        val latch = CountDownLatch(1)
        val ref = AtomicReference<BluetoothProfile?>(null)
        val requested = try {
            adapter.getProfileProxy(
                context.applicationContext,
                object : BluetoothProfile.ServiceListener {
                    override fun onServiceConnected(p: Int, proxy: BluetoothProfile) { ref.set(proxy); latch.countDown() }
                    // Removing the cached proxy makes the next call request a new one. Releasing
                    // the latch lets a waiting caller return null.
                    override fun onServiceDisconnected(p: Int) { synchronized(proxies) { proxies.remove(p) }; latch.countDown() }
                },
                profile,
            )
        } catch (_: Throwable) {
            false
        }
        if (!requested) return null
        // This check runs after the proxy request has been sent; on the main thread the call
        // returns null without waiting.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Log.w(TAG, "proxy() 在主线程调用——getProfileProxy 回调会被阻塞，返回 null")
            return null
        }
        if (!latch.await(1200, TimeUnit.MILLISECONDS)) return null
        val proxy = ref.get() ?: return null
        synchronized(proxies) { proxies[profile] = proxy }
        return proxy
    }

    /**
     * A non-Boolean result counts as success. Any exception, including a missing method, gives
     * false.
     */
    private fun disconnectProfile(proxy: BluetoothProfile, device: BluetoothDevice): Boolean = try {
        proxy.javaClass.getMethod("disconnect", BluetoothDevice::class.java)
            .invoke(proxy, device) as? Boolean ?: true
    } catch (_: Throwable) {
        false
    }
}
