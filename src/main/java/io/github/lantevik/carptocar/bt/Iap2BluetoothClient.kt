/*
 * Runs a background thread that keeps trying to open an outgoing RFCOMM link from this phone to a
 * paired car unit's iAP2 service, then runs a full iAP2 sender session over that link. Each round
 * of connectLoop picks candidate bonded devices, decides per device whether to dial (connection
 * profile, B233 matching, target restriction, cached or fresh SDP UUID lookup), and stops at the
 * first socket that connects. The connected socket goes to runSession, and the loop then sleeps a
 * backoff chosen by how long that session lasted. The shared BtSessionGate flags make the loop
 * stay idle while another session or an inbound link is active. start and stop bump a generation
 * counter so that only one loop generation ever dials. currentSocket and activeChannel let stop
 * and detachCurrentSession close a blocked connect or a running session from another thread.
 */
package io.github.lantevik.carptocar.bt

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.SystemClock

import androidx.core.content.ContextCompat

import io.github.lantevik.carptocar.buick.B233DialPolicy
import io.github.lantevik.carptocar.buick.B233Selection
import io.github.lantevik.carptocar.buick.ConnectionProfile
import io.github.lantevik.carptocar.buick.ConnectionProfilePrefs
import io.github.lantevik.carptocar.iap2.CarPlayNowPlaying
import io.github.lantevik.carptocar.iap2.Iap2SenderSession
import io.github.lantevik.carptocar.transport.Iap2LinkChannel
import io.github.lantevik.carptocar.transport.StreamDuplexStream

import java.io.IOException
import java.util.Collections
import java.util.HashSet
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

/**
 * BT-C：主动连入车机无线 iAP2 服务（UUID …caff）的客户端。
 *
 * 做法：起一条后台线程，循环挑候选已配对设备→按连接配置与 SDP 判定决定是否连接→
 * RFCOMM 连上后包进 Iap2LinkChannel 跑完整会话，会话结束就 close 并按退避间隔重试。
 * 主动连接连续多轮在 SDP 层失败时，转为等待车机主动连入一段时间。
 */
class Iap2BluetoothClient(
    private val context: Context,
    private val log: (String) -> Unit,
    private val onEndpoint: (Iap2SenderSession.CarPlayEndpoint) -> Unit = {},
    private val onWifiCredentials: (Iap2SenderSession.WifiConfiguration) -> Unit = {},
    private val onEndpointUpdate: (Iap2SenderSession.CarPlayEndpoint) -> Unit = {},
    /** 当前要连的目标蓝牙设备（车机点名）；每次使用时实时读取，非空→只连这台设备。 */
    private val targetProvider: () -> TargetDevicePrefs.Target? = { null },
    /** 播放信息供应者：透传给 iAP2 会话；null → 不提供。 */
    private val nowPlayingProvider: (() -> CarPlayNowPlaying?)? = null,
    /** 当前 RFCOMM 链路已闭合时的回调，透传给 iAP2 会话。 */
    private val onLinkClosed: () -> Unit = {},
) {
    /** 本轮活跃的 iAP2 链路：连接线程在 session 建立前填入，会话结束清空。 */
    @Volatile
    private var activeChannel: Iap2LinkChannel? = null

    /** 当前活跃的 sender：播放信息变化时经它重推。会话建立后填、结束清空。 */
    @Volatile
    private var senderSession: Iap2SenderSession? = null
    // Written by start/stop on the caller's thread and read by the connect thread, hence volatile.
    // Every wait loop re-checks it so that stop ends the thread within one poll slice.
    @Volatile private var running = false
    // The connect thread of the current generation. stop only interrupts it and drops the
    // reference; it never joins it.
    private var thread: Thread? = null
    // Uptime of the last "target not bonded" log, used to print that message at most once per 15
    // s.
    private var lastTargetMissingLogAt = 0L
    // Uptime of the last "released profiles and retried" log, throttled by
    // PROFILE_LOG_THROTTLE_MILLIS.
    private var lastProfileLogAt = 0L

    /** 播放信息变化后让当前会话重推。 */
    fun pushNowPlaying() { senderSession?.pushNowPlaying() }
    // Holds the socket that is currently connecting or connected, so stop and detachCurrentSession
    // can close it from another thread. Closing a BluetoothSocket aborts a blocking connect() on
    // the connect thread.
    private val currentSocket = AtomicReference<BluetoothSocket?>(null)
    // 代际号：每次 start/stop 自增。让 start/stop 快速切换后"前一代"连接线程自我终止，
    // 不会和新一代并发开 socket。
    private val generation = AtomicLong(0L)
    // Snapshot of the stored profile, taken once in start. Changing the prefs has no effect until
    // the next start.
    @Volatile
    private var connectionProfile: ConnectionProfile = ConnectionProfile.AUTO
    // Copied from the profile in start. When false, a device matched as B233 is never dialed by
    // this client.
    @Volatile
    private var b233PhoneDialEnabled = false

    /** 最近一次连接失败的原因（成功时清空）。 */
    @Volatile
    private var lastConnectError: String? = null

    /** 最近一次失败是否发生在建立 socket（SDP 查找）阶段。 */
    @Volatile
    private var lastFailureWasSdpLookup: Boolean = false

    /** 设备类别为耳机/音箱等个人音频设备。 */
    private fun looksLikePersonalAudio(device: BluetoothDevice): Boolean {
        // Any exception or missing class yields null, which matches none of the five listed
        // values, so the result is false.
        val cls = runCatching { device.bluetoothClass?.deviceClass }.getOrNull()
        return cls == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET ||
            cls == BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES ||
            cls == BluetoothClass.Device.AUDIO_VIDEO_LOUDSPEAKER ||
            cls == BluetoothClass.Device.AUDIO_VIDEO_PORTABLE_AUDIO ||
            cls == BluetoothClass.Device.AUDIO_VIDEO_HIFI_AUDIO
    }

    /** 已打印过跳过/被动日志的键，避免每轮重复打印。 */
    private val skippedNoService: MutableSet<String> =
        Collections.synchronizedSet(HashSet())

    /** 每台设备的 iAP2 服务判定缓存（start 时清空）。SDP 未给结论时为 UNKNOWN。 */
    private enum class Iap2Service { HAS, MISSING, UNKNOWN }
    // Stores only a definite true or false per MAC address; UNKNOWN is never cached, so an
    // inconclusive device is probed again next round. connectLoop also writes false here after a
    // failed direct dial, which turns that device into MISSING on later rounds.
    private val iap2ServiceCache = ConcurrentHashMap<String, Boolean>()

    /**
     * 判定设备是否有 iAP2 服务：有缓存则立即返回；已知 UUID 里含 iAP2 就直接算有；
     * 否则最多 2 次调用 `fetchUuidsWithSdp` 并等 ACTION_UUID 广播回灌 `getUuids()`。
     * 判定到手就缓存，两次都没等到结果则返回 UNKNOWN。
     */
    private fun awaitIap2Service(device: BluetoothDevice): Iap2Service {
        // A cached verdict short-circuits the probe entirely, so each device costs at most one SDP
        // probe series per start().
        iap2ServiceCache[device.address]?.let { return if (it) Iap2Service.HAS else Iap2Service.MISSING }
        // When the UUIDs the system already holds contain the service, the result is HAS and no
        // SDP request is made.
        if (cachedHas(device)) {
            iap2ServiceCache[device.address] = true
            return Iap2Service.HAS
        }
        // Up to two probe rounds, each waiting up to SDP_PROBE_TIMEOUT_MILLIS. The worst case is
        // about 5 s of blocking before UNKNOWN is returned.
        repeat(SDP_PROBE_ATTEMPTS) {
            val latch = CountDownLatch(1)
            // ACTION_UUID is broadcast for any device. The latch is released only when the
            // broadcast names the device being probed.
            val rx = object : BroadcastReceiver() {
                override fun onReceive(c: Context, intent: Intent) {
                    val d = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                    if (d?.address == device.address) latch.countDown()
                }
            }
            // The receiver is registered before fetchUuidsWithSdp so the broadcast cannot arrive
            // unobserved. An exception from either call, or a false return from the fetch, counts
            // as "not started".
            val started = runCatching {
                ContextCompat.registerReceiver(context, rx, IntentFilter(BluetoothDevice.ACTION_UUID),
                    ContextCompat.RECEIVER_EXPORTED)
                device.fetchUuidsWithSdp()
            }.getOrDefault(false)
            val ok = if (started) {
                try {
                    latch.await(SDP_PROBE_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
                } catch (_: InterruptedException) {
                    // Restores the interrupt flag and unregisters the receiver before returning,
                    // so stop()'s interrupt is not lost and no receiver leaks.
                    Thread.currentThread().interrupt()
                    runCatching { context.unregisterReceiver(rx) }
                    return Iap2Service.UNKNOWN
                }
            } else {
                false
            }
            // The receiver is unregistered on every path, including when the fetch was never
            // started.
            runCatching { context.unregisterReceiver(rx) }
            if (ok) {
                // The broadcast only signals that the lookup finished; the verdict is read from
                // device.uuids again, and an empty or null list gives MISSING.
                val hasIap2 = cachedHas(device)
                iap2ServiceCache[device.address] = hasIap2
                return if (hasIap2) Iap2Service.HAS else Iap2Service.MISSING
            }
        }
        // Both rounds timed out or failed to start, so nothing is cached and the caller falls back
        // to a direct dial.
        return Iap2Service.UNKNOWN
    }

    // A null UUID array or any exception counts as "not present".
    private fun cachedHas(device: BluetoothDevice): Boolean =
        runCatching { device.uuids?.any { it.uuid == ACCESSORY_IAP2_UUID } ?: false }.getOrDefault(false)

    val isRunning: Boolean get() = running

    fun hasPermission(): Boolean =
        ContextCompat.checkSelfPermission(
            context, android.Manifest.permission.BLUETOOTH_CONNECT
        ) == PackageManager.PERMISSION_GRANTED

    // Returns true without restarting when already running. It returns false, leaving running
    // unset, when the permission or the enabled adapter is missing.
    fun start(): Boolean {
        if (running) return true
        if (!hasPermission()) {
            log("BT-C: 缺少 BLUETOOTH_CONNECT 权限")
            return false
        }
        val adapter = try {
            context.getSystemService(BluetoothManager::class.java)?.adapter
        } catch (_: Exception) {
            null
        }
        if (adapter == null || !adapter.isEnabled) {
            log("BT-C: 蓝牙不可用或未开启")
            return false
        }
        // Per-run state is cleared so that devices skipped or judged in an earlier run are probed
        // and logged again.
        iap2ServiceCache.clear()
        skippedNoService.clear()
        // Re-arms the target restriction. Only connectLoop relaxes it, after
        // TARGET_FALLBACK_ROUNDS failed rounds.
        BtSessionGate.targetSoftFallback = false
        connectionProfile = ConnectionProfilePrefs.get(context)
        b233PhoneDialEnabled = connectionProfile.b233PhoneInitiates
        running = true
        // This value is captured by the new thread. Any later start or stop makes generation
        // differ from it, and the old loop exits at its next check.
        val gen = generation.incrementAndGet()
        val statedTarget = targetProvider()
        log("BT-C: 连接配置=${connectionProfile.label}——${connectionProfile.summary}")
        log(
            "BT-C: 启动——将主动连入车机的无线 iAP2 服务（…caff）"
                + if (statedTarget != null) "，目标：「${statedTarget.name}」${statedTarget.address}（只连该设备）"
                else "（未指定目标：依次尝试全部候选设备，可在「连接准备」中指定）"
        )
        // Daemon thread, so it does not keep the process alive.
        thread = Thread({ connectLoop(gen) }, "iap2-bt-client").apply {
            isDaemon = true
            start()
        }
        return true
    }

    // Main loop for one generation. It exits when running is cleared or the generation moves on,
    // and is checked at the top of each round, per candidate, and after a socket connects.
    private fun connectLoop(myGeneration: Long) {
        val adapter = try {
            context.getSystemService(BluetoothManager::class.java)?.adapter
        } catch (_: Exception) {
            null
        }
        if (adapter == null) return
        // Reference point for the elapsed-time argument given to B233DialPolicy.mayDial.
        val loopStartedAt = SystemClock.uptimeMillis()
        // 连续失败计数→动态退避：前几轮照常 3s 重试，连续多轮建不起有效会话就把间隔放长。
        var failStreak = 0
        var lastConnectErrorLogAt = 0L
        var targetMissStreak = 0
        // 连续出现 SDP 层失败的轮数；到 PASSIVE_FALLBACK_ROUNDS 就转入被动等待
        var sdpFailStreak = 0
        var lastB233DialAt = 0L
        while (running && generation.get() == myGeneration) {
            // 入站会话进行中或已有会话时不主动连接，稍后再看。
            if (BtSessionGate.inboundActive || BtSessionGate.sessionActive) {
                // 250 ms × 8 = 2 s poll while another link owns the session.
                sleepQuietly(BACKOFF_POLL_MILLIS * 8)
                continue
            }
            val devices = candidateDevices(adapter)
            if (devices.isEmpty()) {
                log("BT-C: 没有已配对的蓝牙设备——请先在系统设置里与车机完成蓝牙配对")
                // Also reached when the target is not bonded, or when bondedDevices threw
                // SecurityException, because candidateDevices returns an empty list in those
                // cases.
                sleepQuietly(9000L)
                continue
            }
            // 本轮在 SDP 层失败的设备数
            var sdpFailuresThisRound = 0
            // The outcome of the candidate scan. It stays null when every candidate was skipped or
            // failed, which leads to the backoff and fallback branch.
            var socket: BluetoothSocket? = null
            var socketIsB233 = false
            candidateScan@ for (device in devices) {
                if (!running || generation.get() != myGeneration) return
                // Falls back to the MAC address when the name is unavailable or permission is
                // denied, so logs and B233 matching always get a string.
                val name = try {
                    device.name
                } catch (_: SecurityException) {
                    null
                } ?: device.address
                val b233 = B233Selection.matches(
                    connectionProfile,
                    targetProvider()?.address,
                    device.address,
                    name,
                    ReceiverCompatibilityMemory.wasB233Observed(context, device.address),
                )
                // An ongoing discovery scan slows RFCOMM connects, so it is cancelled before every
                // attempt. Failures are ignored.
                runCatching { adapter.cancelDiscovery() }
                if (b233 && !b233PhoneDialEnabled) {
                    // The "b233-passive:" prefix keeps this one-time log key separate from the
                    // plain-address keys used for skip messages.
                    if (skippedNoService.add("b233-passive:${device.address}")) {
                        log("BT-C: 「$name」按别克 B233 处理——被动等车机连入（不主动拨号）。" +
                            "若车机始终不连，可在「连接配置」里改选「别克 E5（手机拨号）」")
                    }
                    continue
                }
                val service = when {
                    b233 -> {
                        val now = SystemClock.uptimeMillis()
                        // The first argument is fixed to true, the second reflects the shared
                        // session flags, and the last is 0. Before any B233 dial, the time since
                        // the last dial is passed as Long.MAX_VALUE.
                        if (
                            !B233DialPolicy.mayDial(
                                true,
                                BtSessionGate.sessionActive || BtSessionGate.inboundActive,
                                now - loopStartedAt,
                                if (lastB233DialAt == 0L) Long.MAX_VALUE else now - lastB233DialAt,
                                0L,
                            )
                        ) {
                            // The policy refused for now. The device is skipped this round without
                            // counting as an SDP failure.
                            continue
                        }
                        log("BT-C: 别克 B233 主动档——拨号「$name」（已等过入站优先窗口 1500ms）")
                        // Recorded per loop, so the spacing of B233 dials survives across rounds.
                        lastB233DialAt = now
                        // Forces a direct dial, bypassing the SDP probe.
                        Iap2Service.HAS
                    }
                    // 指定了目标且尚未放开目标限制：不要求 SDP 自证，直接让 connect 给结论。
                    targetProvider() != null && !BtSessionGate.targetSoftFallback ->
                        Iap2Service.HAS
                    else -> awaitIap2Service(device)
                }
                when (service) {
                    // Only a cached or probed negative lands here. Profiles are left untouched and
                    // nothing counts toward the passive fallback.
                    Iap2Service.MISSING -> {                       // SDP 明确结论：该设备确无 iAP2 服务
                        if (skippedNoService.add(device.address)) {
                            log("BT-C: 跳过「$name」（SDP 明确不含 iAP2 服务——非 CarPlay 设备，保持其音频连接）")
                        }
                        continue
                    }
                    Iap2Service.UNKNOWN -> {                       // SDP 没结论：直接连 …caff 看真实结果
                        socket = tryConnect(device)
                        // The second attempt after dropping connected profiles is skipped for
                        // personal audio devices and for B233. Those keep their existing Bluetooth
                        // audio connections.
                        if (socket == null && !looksLikePersonalAudio(device) && !b233) {
                            val released = BtProfiles.disconnect(context, device)
                            if (released.isNotEmpty()) {
                                log("BT-C: $name SDP 未给结论、直连失败——已断开 ${released.joinToString("/")} 再试一次")
                            }
                            // Runs only when at least the first attempt failed. It retries even if
                            // no profile was actually released.
                            socket = tryConnect(device)
                        }
                        if (socket == null) {
                            // Marks the device as lacking the service for the rest of this
                            // start(), so later rounds treat it as MISSING without dialing.
                            iap2ServiceCache[device.address] = false
                            // Only SDP-lookup failures (see tryConnect) count. Personal audio
                            // devices are excluded so a bonded headset cannot push the loop into
                            // passive mode.
                            if (lastFailureWasSdpLookup && !looksLikePersonalAudio(device)) sdpFailuresThisRound++
                            if (skippedNoService.add(device.address)) {
                                log("BT-C: 跳过「$name」（SDP 未给出结论、直连 …caff 也失败——按非 CarPlay 设备处理）")
                            }
                            continue
                        }
                        log("BT-C: 「$name」SDP 未给出结论，但直连 …caff 成功——按车机处理")
                    }
                    Iap2Service.HAS -> {
                        socket = tryConnect(device)
                        // A B233 device keeps its hands-free and media profiles whether or not the
                        // dial connected; a connected one only logs.
                        if (socket != null && b233) {
                            log("BT-C: 「$name」按别克 B233 处理——保留蓝牙免提/媒体连接，不拆配置文件")
                        } else if (socket == null && !b233) {
                            // 断开占用中的蓝牙配置文件后再试一次
                            val released = BtProfiles.disconnect(context, device)
                            if (released.isNotEmpty()) {
                                val uptime = SystemClock.uptimeMillis()
                                // Throttle example: with releases at uptime 10 s and 20 s, the
                                // second is not logged (10 s < 15 s); one at 26 s is logged.
                                if (uptime - lastProfileLogAt > PROFILE_LOG_THROTTLE_MILLIS) {
                                    lastProfileLogAt = uptime
                                    val remaining = BtProfiles.stillConnected(context, device.address)
                                    log(
                                        "BT-C: $name 处于蓝牙已连接状态（${released.joinToString("/")}）——已断开重试"
                                            + if (remaining.isNotEmpty()) "（仍有 ${remaining.joinToString("/")} 在线）" else ""
                                    )
                                }
                            }
                            socket = tryConnect(device)
                        }
                        if (socket == null) {
                            // Same SDP-failure accounting as the UNKNOWN branch, but without the
                            // personal-audio exclusion.
                            if (lastFailureWasSdpLookup) sdpFailuresThisRound++
                            val now = SystemClock.uptimeMillis()
                            // A local 15 s throttle, so repeated dial failures of targeted cars
                            // log at most four times a minute.
                            if (now - lastConnectErrorLogAt > FAILURE_LOG_THROTTLE_MILLIS) {
                                val err = lastConnectError ?: "原因未知"
                                // The hint is chosen by keywords. For example, an error text such
                                // as "Service discovery failed" contains "service" after
                                // lowercasing, so the SDP-missing hint is shown. A null error
                                // becomes the default text and gets the not-ready hint.
                                val hint = when {
                                    "discovery" in err.lowercase() || "service" in err.lowercase() ->
                                        "——车机 SDP 里没有无线 CarPlay 的 iAP2 服务（未开无线 CarPlay / 该车型仅支持有线）"
                                    else ->
                                        "——车机未就绪或不在无线配对窗口，3 秒后重试…"
                                }
                                log("BT-C: 连接 $name 失败（$err）$hint")
                                lastConnectErrorLogAt = now
                            }
                            continue
                        }
                        log("BT-C: ✓ 已连入 $name 的无线 iAP2 服务（RFCOMM 建立）")
                    }
                }
                // Remembers whether the chosen device was handled as B233. runSession uses this to
                // decide the forced-B233 flag.
                socketIsB233 = b233
                break@candidateScan
            }
            // No candidate produced a socket this round. The steps below decide between relaxing
            // the target, going passive, or backing off.
            if (socket == null) {
                // 目标车机连续多轮连不上：放开目标限制，任一已配对设备连入都接受。
                if (targetProvider() != null && !BtSessionGate.targetSoftFallback) {
                    // Counted only while a target is set and still enforced. After the second miss
                    // in a row, softFallback turns on and candidateDevices returns all bonded
                    // devices from then on.
                    targetMissStreak++
                    if (targetMissStreak >= TARGET_FALLBACK_ROUNDS) {
                        BtSessionGate.targetSoftFallback = true
                        log("BT-C: 目标「${targetProvider()?.name}」连续 $targetMissStreak 轮连不上——本轮放开目标限制，任一已配对车机连入都接受（不必等它）")
                    }
                }
                // The streak grows only in rounds with at least one socket-creation failure. Any
                // round without one resets it, so three consecutive such rounds are needed.
                if (sdpFailuresThisRound > 0) {
                    sdpFailStreak++
                    if (sdpFailStreak >= PASSIVE_FALLBACK_ROUNDS) {
                        // After the passive wait, the loop restarts immediately, with no backoff
                        // sleep and no failStreak increment.
                        awaitCarInitiated(myGeneration)
                        sdpFailStreak = 0
                        continue
                    }
                } else {
                    sdpFailStreak = 0
                }
                // Example: the first failed round sleeps 3 s, the second 10 s, and the third and
                // later 20 s, with the long-interval log printed from the third on.
                failStreak++
                val backoffMs = backoffMillis(failStreak)
                if (failStreak >= 3) {
                    log("BT-C: 已连续 $failStreak 轮没建起有效会话——下一轮间隔放长到 ${backoffMs / 1000}s" +
                        "（这台车机可能只在自己愿意时发起：被动监听一直在，不必密集探测）")
                }
                sleepBackoff(backoffMs)
                continue
            }
            // A stop or restart happened while connect() was blocking. The connected socket is
            // closed without running a session, so two generations never hold a session at once.
            if (generation.get() != myGeneration) {
                currentSocket.getAndSet(null)?.let { runCatching { it.close() } }
                return
            }
            // 稳定性计时：会话跑 ≥ SESSION_USEFUL_MILLIS 才算"真正连上"并清零失败计数；
            // 瞬时断开按失败计入退避。
            val sessionStart = SystemClock.uptimeMillis()
            // Blocks for the whole session. runSession always closes the socket before returning.
            runSession(socket, socketIsB233)
            // Example: a session that ends after 1.2 s with failStreak 0 sets it to 1 and waits 3
            // s. A second short session waits 10 s. Any session of 3 s or more resets failStreak
            // and waits the fixed 3 s.
            val stable = SystemClock.uptimeMillis() - sessionStart >= SESSION_USEFUL_MILLIS
            if (stable) {
                failStreak = 0
                sleepBackoff(RETRY_DELAY_MILLIS)
            } else {
                failStreak++
                sleepBackoff(backoffMillis(failStreak))
            }
        }
        log("BT-C: 客户端已停止")
    }

    /**
     * 被动模式：主动连接连续多轮在 SDP 层失败时，改为等车机主动连入，最长 PASSIVE_WAIT_MILLIS；
     * 期间一旦有入站或会话就返回。
     */
    private fun awaitCarInitiated(myGeneration: Long) {
        // Runs on the connect thread, so no dialing happens during this window. Inbound
        // connections are left to the separate listener.
        log(
            "BT-C: 主动连 …caff 连续 $PASSIVE_FALLBACK_ROUNDS 轮在 SDP 层就失败" +
                "（车机没广播配件端服务）——切换为等车机主动连入，最长 ${PASSIVE_WAIT_MILLIS / 1000} 秒" +
                "（本机 …cafe 监听仍在运行）"
        )
        // With a 60 s limit and 2 s polls, the window is about 30 checks. The shared flags are
        // checked before the deadline, so a link that arrives at the last moment still counts.
        val deadline = SystemClock.uptimeMillis() + PASSIVE_WAIT_MILLIS
        while (running && generation.get() == myGeneration) {
            if (BtSessionGate.inboundActive || BtSessionGate.sessionActive) {
                log("BT-C: 被动窗口内车机主动连入——不再探测 …caff")
                return
            }
            if (SystemClock.uptimeMillis() >= deadline) break
            sleepQuietly(PASSIVE_POLL_MILLIS)
        }
        // When stop or restart ended the wait, the "back to active" message is not logged.
        if (!running || generation.get() != myGeneration) return
        log("BT-C: 被动窗口 ${PASSIVE_WAIT_MILLIS / 1000} 秒内车机没有连入——回到主动方向重试；若长期如此，请确认车机是否启用无线 CarPlay（仅支持有线的车型不会有任何无线 iAP2 服务）")
    }

    /**
     * 候选设备：指定了目标时只取目标设备（放开目标限制后取全部已配对设备，目标和带 iAP2 UUID
     * 的排前）；未指定目标时优先取带 iAP2 UUID 的已配对设备，一个都没有就取全部。
     */
    private fun candidateDevices(adapter: BluetoothAdapter): List<BluetoothDevice> {
        // A SecurityException is treated as having no bonded devices.
        val bonded = try {
            adapter.bondedDevices?.toList().orEmpty()
        } catch (_: SecurityException) {
            emptyList()
        }

        val target = targetProvider()
        if (target != null) {
            val matched = bonded.filter {
                TargetDevicePrefs.matches(target, it.address)
            }
            // sortedWith is stable, and descending on booleans puts true first. The target comes
            // first, then devices advertising the service, then the rest in bonded order.
            if (BtSessionGate.targetSoftFallback) {
                // 放开目标限制：任一设备都是候选，目标设备优先，其次是带 iAP2 UUID 的设备
                return bonded.sortedWith(
                    compareByDescending<BluetoothDevice> {
                        TargetDevicePrefs.matches(target, it.address)
                    }.thenByDescending { dev ->
                        dev.uuids?.any { it.uuid == ACCESSORY_IAP2_UUID } == true
                    }
                )
            }
            // The target is not bonded. An empty list is returned, so the loop sleeps 9 s; this
            // message is throttled to once per 15 s.
            if (matched.isEmpty()) {
                val uptime = SystemClock.uptimeMillis()
                if (uptime - lastTargetMissingLogAt > 15_000L) {
                    lastTargetMissingLogAt = uptime
                    log("BT-C: 目标设备「${target.name}」(${target.address}) 不在已配对列表——请到系统蓝牙设置完成配对，或在「连接准备」改选目标")
                }
                return emptyList()
            }
            return matched
        }

        // Without a target, devices already advertising the service are preferred. All bonded
        // devices are tried only when none advertise it.
        val withIap2 = bonded.filter { dev ->
            dev.uuids?.any { it.uuid == ACCESSORY_IAP2_UUID } == true
        }
        return if (withIap2.isNotEmpty()) withIap2 else bonded
    }

    /** 建立一条 RFCOMM 到 iAP2 蓝牙服务。成功返回已连接 socket，失败记下原因并返回 null。 */
    private fun tryConnect(device: BluetoothDevice): BluetoothSocket? {
        // Failure here, or a connect() that fails in service discovery, is flagged as an SDP-lookup
        // failure. This flag drives the passive fallback in connectLoop.
        val socket = try {
            device.createRfcommSocketToServiceRecord(ACCESSORY_IAP2_UUID)
        } catch (e: IOException) {
            lastConnectError = "建立 socket 失败：${e.message ?: e.javaClass.simpleName}"
            lastFailureWasSdpLookup = true
            return null
        }
        // The socket is published before the blocking connect() so stop or detach can close it and
        // make connect() throw.
        currentSocket.set(socket)
        return try {
            socket.connect()
            // On success, the error fields are cleared. The caller reads them only after a null
            // return.
            lastConnectError = null
            lastFailureWasSdpLookup = false
            socket
        } catch (e: IOException) {
            lastConnectError = e.message ?: e.javaClass.simpleName
            lastFailureWasSdpLookup = e.message.orEmpty().contains("discovery", ignoreCase = true)
            // The slot is cleared only if it still holds this socket, so a socket replaced by
            // another path is not dropped.
            currentSocket.compareAndSet(socket, null)
            runCatching { socket.close() }
            null
        }
    }

    /** RFCOMM 已连上：包成 Duplex→Iap2LinkChannel，跑完整 iAP2 会话，结束清理。 */
    private fun runSession(socket: BluetoothSocket, knownBuickB233: Boolean = false) {
        // The stream's close action closes the socket, so closing the channel also tears down the
        // RFCOMM link.
        val duplex = StreamDuplexStream(socket.inputStream, socket.outputStream) {
            runCatching { socket.close() }
        }
        val channel = Iap2LinkChannel(duplex, "iap2-bt-car", { log(it) })
        // Published so detachCurrentSession and stop can close the session from other threads.
        activeChannel = channel
        // Read before the session starts, because the endpoint callback needs it to remember a
        // B233 peer. It is null when permission is denied.
        val peerAddress = try {
            socket.remoteDevice.address
        } catch (_: SecurityException) {
            null
        }
        try {
            // A non-IOException from the session propagates out of connectLoop after the finally
            // block runs, which ends the thread.
            channel.runSenderSession(
                context,
                SESSION_TIMEOUT_MILLIS,
                log,
                { endpoint ->
                    if (endpoint.isBuickB233 &&
                        ReceiverCompatibilityMemory.rememberB233(context, peerAddress)
                    ) {
                        // Logged only when rememberB233 reports a new entry.
                        log("BT-C: 已记录 $peerAddress 为别克 B233——以后该地址直接走专用建链")
                    }
                    onEndpoint(endpoint)
                },
                onWifiCredentials,
                onEndpointUpdate,
                nowPlayingProvider,
                { s -> senderSession = s },
                onLinkClosed,
                connectionProfile.forcesB233 && knownBuickB233,
            )
        } catch (e: IOException) {
            log("BT-C: SESSION 失败 - ${e.message}")
        } finally {
            // Cleanup runs on every exit, so pushNowPlaying and detachCurrentSession never reach a
            // finished session. Double closes are harmless because each is wrapped or idempotent
            // at this level.
            activeChannel = null
            senderSession = null
            currentSocket.getAndSet(null)?.let { runCatching { it.close() } }
            runCatching { socket.close() }
            channel.close()
            log("BT-C: 本轮会话结束（客户端仍在运行，将自动重连）")
        }
    }

    /** 主动放掉当前控制会话（客户端继续运行，之后会自动重连）。 */
    fun detachCurrentSession() {
        // activeChannel is cleared before closing, so a concurrent call closes the channel only
        // once. The loop itself keeps running and dials again after its sleep.
        activeChannel?.let {
            activeChannel = null
            it.close()
            log("BT-C: 已主动断开当前控制会话")
        }
        currentSocket.getAndSet(null)?.let { runCatching { it.close() } }
    }

    // Order matters. running and generation stop every loop check, closing the socket aborts a
    // blocking connect, closing the channel ends a running session, and the interrupt wakes a
    // sleep.
    fun stop() {
        running = false
        generation.incrementAndGet()  // 让在飞的连接线程（无论还在连 socket 还是跑会话）自行终止
        currentSocket.getAndSet(null)?.let { runCatching { it.close() } }
        activeChannel?.let { runCatching { it.close() } }
        thread?.interrupt()
        thread = null
        log("BT-C: 已停止")
    }

    // The interrupt is swallowed and not restored. Callers stop only because they re-check running
    // or generation afterwards.
    private fun sleepQuietly(millis: Long) {
        try {
            Thread.sleep(millis)
        } catch (_: InterruptedException) {
        }
    }

    /** 退避阶梯：按连续失败轮数取间隔，超出阶梯长度时取最后一档。 */
    private fun backoffMillis(failStreak: Int): Long {
        // The index is clamped into 0..2. For example, failStreak 5 gives index 4, clamped to 2,
        // which is 20 s; failStreak 0 is clamped to index 0, which is 3 s.
        val index = (failStreak - 1).coerceIn(0, RETRY_BACKOFF_MILLIS.lastIndex)
        return RETRY_BACKOFF_MILLIS[index]
    }

    /** 拆包分段睡，保持对 stop() 的响应（停车不用等一个退避周期）。 */
    private fun sleepBackoff(millis: Long) {
        // Sleeps in 250 ms slices and checks only running. After stop, the wait ends within about
        // one slice.
        val deadline = SystemClock.uptimeMillis() + millis
        while (running && SystemClock.uptimeMillis() < deadline) {
            sleepQuietly(BACKOFF_POLL_MILLIS)
        }
    }

    companion object {
        /** 车机无线 iAP2 配件端服务的 SDP UUID（…caff）。 */
        val ACCESSORY_IAP2_UUID: UUID = UUID.fromString("00000000-deca-fade-deca-deafdecacaff")
        /**
         * Fixed wait after a stable session, and equal to the first backoff step.
         */
        private const val RETRY_DELAY_MILLIS = 3000L
        private const val BACKOFF_POLL_MILLIS = 250L
        /** 连续失败时的退避阶梯，封顶 20s。 */
        private val RETRY_BACKOFF_MILLIS = longArrayOf(3_000L, 10_000L, 20_000L)

        /** 连续这么多轮在 SDP 层失败 → 转为等车机主动连入。 */
        private const val PASSIVE_FALLBACK_ROUNDS = 3
        /** 目标连续这么多轮连不上 → 放开目标限制。 */
        private const val TARGET_FALLBACK_ROUNDS = 2
        /** 被动等待上限，到时回到主动连接。 */
        private const val PASSIVE_WAIT_MILLIS = 60_000L
        /**
         * Interval between checks of the shared session flags during the passive window.
         */
        private const val PASSIVE_POLL_MILLIS = 2_000L
        /** SDP 查询单次等待上限。 */
        private const val SDP_PROBE_TIMEOUT_MILLIS = 2_500L
        /** SDP 查询次数上限。 */
        private const val SDP_PROBE_ATTEMPTS = 2
        /** 会话至少跑这么久才算「真正连上」（见 connectLoop 稳定性计时）。 */
        private const val SESSION_USEFUL_MILLIS = 3_000L
        /** 传给 iAP2 会话的超时时长。 */
        private const val SESSION_TIMEOUT_MILLIS = 90_000L
        private const val FAILURE_LOG_THROTTLE_MILLIS = 15_000L
        private const val PROFILE_LOG_THROTTLE_MILLIS = 15_000L
    }
}
