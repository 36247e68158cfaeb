/*
 * Runs a small TCP listener on a system-assigned port, advertises it over DNS-SD as
 * _carplay-ctrl._tcp with TXT attributes id and srcvers, and logs each incoming HTTP request
 * before answering 200 with an empty body. ensureForNetwork is the usual entry point: it keeps,
 * skips or redoes a registration based on SSID, network, the force flag, a placeholder MAC and a
 * cooldown, then calls stop() and start(). start() opens the socket and registers the service. It
 * also spawns the accept thread and, when the MAC is the placeholder, a repair loop that calls
 * back into ensureForNetwork. The registered flag is shared across threads: stop() clears it and
 * closes the socket to end acceptLoop, and a failed NSD registration also clears it.
 */
package io.github.lantevik.carptocar.net

import android.content.Context
import android.net.Network
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.SystemClock
import io.github.lantevik.carptocar.util.Bg
import io.github.lantevik.carptocar.util.DeviceIdentity
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.atomic.AtomicInteger

/**
 * CarPlay 控制通道（_carplay-ctrl._tcp）广播器。
 *
 * 本类只负责：
 *  1. 起一个本地 ServerSocket（端口交给系统分配）；
 *  2. 用 NsdManager 把它广播为 _carplay-ctrl._tcp，name 为 [SERVICE_NAME]，
 *     TXT 带 id（蓝牙 MAC）与 srcvers（[SENDER_SRCVERS]）；
 *  3. 在该端口 accept → 读 HTTP 请求首行与头 → 打日志 → 回 200 空应答。
 *
 * 请求只记录、不解析；`GET /ctrl-int/1/connect` 计为一次车机邀请。
 */
class CarPlayCtrlAdvertiser(
    private val context: Context,
    private val log: (String) -> Unit,
) {
    private val nsdManager = context.getSystemService(Context.NSD_SERVICE) as NsdManager
    private var serverSocket: ServerSocket? = null
    /**
     * Kept so that stop() unregisters with the same listener object that registerService received;
     * start() creates a fresh one for each registration.
     */
    private var activeListener: NsdManager.RegistrationListener? = null

    /**
     * Volatile because the accept thread, the repair thread and the NSD callback read or write it
     * outside the instance lock.
     */
    @Volatile
    private var registered: Boolean = false
    // 注册时绑定的 SSID：SSID 变化时需要重新注册。
    private var registeredSsid: String? = null
    // 注册时广播的 id（蓝牙 MAC），用于识别仍是占位 MAC 的注册。
    @Volatile
    private var registeredWithMac: String? = null
    /** 是否仍用着占位 MAC 02:00:00:00:00:00。 */
    val macPlaceholder: Boolean get() = registeredWithMac == DeviceIdentity.PLACEHOLDER_MAC
    // 注册时绑定的网络：强制重注册只在相同网络下去抖。
    private var registeredNetwork: Network? = null
    // 最近一次注册的时刻（uptimeMillis），用于强制重注册的去抖。
    @Volatile
    private var registeredAtMillis: Long = 0L
    // 累计收到 /ctrl-int/1/connect 请求（车机邀请）的次数。
    private val invites = AtomicInteger(0)
    /**
     * Counts invites since the last resetInviteCount(); the atomic allows client threads to
     * increment it without the lock.
     */
    val inviteCount: Int get() = invites.get()
    fun resetInviteCount() { invites.set(0) }

    /** 实际监听端口；未启动返回 -1。 */
    fun getPort(): Int = serverSocket?.localPort ?: -1

    /** 确保在当前 SSID 上已注册 ctrl 广播。
     *  - 已注册、SSID 相同、非强制且不是占位 MAC → 直接返回；
     *  - 强制重注册时，若 SSID 与网络都未变且距上次注册不足 [FORCE_COOLDOWN_MILLIS] → 跳过；
     *  - 否则停止旧注册并重新 start()，失败时稍后重试一次。 */
    @Synchronized
    fun ensureForNetwork(ssid: String, force: Boolean = false, network: Network? = null): Boolean {
        // A placeholder MAC never takes this fast path, so each call with one still registered
        // goes on to re-register.
        if (registered && registeredSsid == ssid && !force && !macPlaceholder) return true
        // A null network counts as unchanged, so callers that pass no network can still hit the
        // cooldown below.
        val networkSame = network == null || network == registeredNetwork
        // Example: a forced call 800 ms after the last registration on the same SSID and network
        // is skipped; the same call at 2500 ms re-registers.
        if (force && registered && registeredSsid == ssid
          && !macPlaceholder && networkSame
          && SystemClock.uptimeMillis() - registeredAtMillis < FORCE_COOLDOWN_MILLIS) {
            log("CTRL: 跳过重复的强制重注册（${SystemClock.uptimeMillis() - registeredAtMillis}ms 前刚注册）")
            return true
        }
        if (registered) {
            // Captured before stop(), which nulls registeredSsid.
            val oldSsid = registeredSsid
            val why = if (force) "，绑定后时机修正" else " → $ssid"
            log("CTRL: 重新注册 mDNS 广播（${oldSsid ?: "?"}$why）")
            stop()
        }
        registeredSsid = ssid
        // stop() nulls registeredNetwork, so a null argument keeps the previous network only when
        // no stop() ran here, for example after onRegistrationFailed cleared registered.
        registeredNetwork = network ?: registeredNetwork
        // 首次失败稍后再试一次。
        var ok = start()
        // The sleep runs while holding the instance lock, so stop(), start() and other
        // ensureForNetwork calls wait about 1.2 s. An interrupt only cuts the wait short; the
        // second start() still runs.
        if (!ok) { try { Thread.sleep(1200) } catch (_: InterruptedException) {} ; ok = start() }
        return ok
    }

    /** 分配端口、注册 mDNS。 */
    @Synchronized
    fun start(): Boolean {
        // Makes start() a no-op while a registration is marked active.
        if (registered) return true
        return try {
            // A socket left by a failed registration (stop() never ran) is closed, ending its
            // accept thread.
            runCatching { serverSocket?.close() }
            val ss = ServerSocket(0) // 0 = 系统分配空闲端口
            serverSocket = ss

            var mac = DeviceIdentity.bluetoothMac(context)
            if (mac == DeviceIdentity.PLACEHOLDER_MAC) {
                // 拿到的是占位值 → 强制重试一次。
                mac = DeviceIdentity.bluetoothMac(context, true)
                log("CTRL: 蓝牙 MAC 解析为占位值，已强制重试" +
                  if (mac == DeviceIdentity.PLACEHOLDER_MAC)
                    "（仍未成功——车机可能不会邀请；Shizuku 已移除，请手动在车机上允许本机）"
                  else "成功")
            }

            val info = NsdServiceInfo().apply {
                serviceName = SERVICE_NAME
                serviceType = SERVICE_TYPE
                port = ss.localPort
                setAttribute("id", mac)
                setAttribute("srcvers", SENDER_SRCVERS)
            }

            val listener = createListener()
            activeListener = listener
            nsdManager.registerService(info, NsdManager.PROTOCOL_DNS_SD, listener)
            // Set as soon as registerService returns, before any callback; onRegistrationFailed
            // may clear it later.
            registered = true
            // Basis for the FORCE_COOLDOWN_MILLIS check in ensureForNetwork; stop() does not reset
            // it.
            registeredAtMillis = SystemClock.uptimeMillis()
            registeredWithMac = mac
            val port = ss.localPort
            val idTag = if (mac == DeviceIdentity.PLACEHOLDER_MAC) "（⚠ 占位 MAC：车机不会邀请）" else ""
            log("CTRL: 已监听 :$port，广播 $SERVICE_TYPE name=$SERVICE_NAME id=$mac srcvers=$SENDER_SRCVERS$idTag")
            // 占位 MAC：后台定期重试解析，成功后重新注册。
            if (mac == DeviceIdentity.PLACEHOLDER_MAC) {
                Bg.run("ctrl-mac-repair") { repairPlaceholderMac() }
            }
            // Daemon, so it does not keep the process alive; the loop itself ends when the socket
            // is closed.
            Thread(this::acceptLoop, "ctrl-accept").apply { isDaemon = true }.start()
            true
        } catch (e: Exception) {
            log("CTRL: 启动失败 - ${e.message}")
            false
        }
    }

    /** 占位 MAC 修复：每 2s 重新解析蓝牙 MAC，最多 15 次；解析到真实地址则强制重注册。 */
    private fun repairPlaceholderMac() {
        // 15 attempts × 2 s gives the 30 s quoted in the final log line. The loop exits early once
        // the registration is gone or no longer uses the placeholder.
        repeat(15) {
            try { Thread.sleep(2_000) } catch (_: InterruptedException) { return }
            if (!registered || !macPlaceholder) return
            val real = DeviceIdentity.bluetoothMac(context, true)
            if (real != DeviceIdentity.PLACEHOLDER_MAC) {
                log("CTRL: 蓝牙 MAC 已解析为 $real——重新注册 ctrl 广播（修复占位 id）")
                // With the placeholder still registered, both shortcuts in ensureForNetwork are
                // bypassed, so this stops and restarts the advertisement. The call blocks on the
                // instance lock if another call holds it.
                ensureForNetwork(registeredSsid ?: "", force = true)
                return
            }
        }
        log("CTRL: 30s 内未能解析真实蓝牙 MAC——ctrl 广播 id 仍是占位值，车机可能不会邀请（Shizuku 已移除，需车机侧手动允许本机）")
    }

    /** 接入循环：阻塞 accept，每条连接交给后台线程处理。stop() 关 socket 会让
     *  accept 抛异常 → 这里 catch 后退出。 */
    private fun acceptLoop() {
        // The socket is captured once; after stop() nulls the field, closing this same object is
        // what breaks accept().
        val ss = serverSocket ?: return
        // If registered is cleared without a close, as onRegistrationFailed does, the loop ends
        // only after the next accept() returns.
        while (registered) {
            val sock = try {
                ss.accept()
            } catch (_: Exception) {
                break // socket 被关（stop() 触发）或异常 → 退出循环
            }
            // One background task per connection, so a slow client cannot block further accepts.
            Bg.run("ctrl-client") {
                handleClient(sock)
            }
        }
    }

    /** 处理单条连接：读完整请求头 → 打日志 → 回 200 空应答 → 关闭。不解析业务，
     *  只把"是谁、带了什么头"原样记下。 */
    private fun handleClient(sock: Socket) {
        val peer = sock.inetAddress?.hostAddress ?: "?"
        try {
            // This timeout also bounds readUntilHeaderEnd, which treats a timeout as the end of
            // the header.
            sock.soTimeout = 10_000 // 读超时，防僵尸连接长期占线
            val input = BufferedInputStream(sock.getInputStream())

            // 读到空行（\r\n\r\n）为止 => HTTP 请求头。
            val reqHead = readUntilHeaderEnd(input)
            // Empty means the peer sent no byte before EOF or the timeout.
            if (reqHead.isEmpty()) {
                log("CTRL: $peer 连入但无请求（EOF）")
                return
            }

            val firstLine = reqHead.lineSequence().firstOrNull().orEmpty()
            // Drops the request line and keeps only lines containing ':'. Example: "GET /
            // HTTP/1.1\r\nHost: a\r\n\r\n" yields "Host: a".
            val headers = reqHead.substringAfter("\r\n", "")
                .lineSequence()
                .filter { it.contains(':') }
                .joinToString("; ") { it.trim() }
            log("CTRL: $peer -> [$firstLine] $headers")

            // GET /ctrl-int/1/connect 计为一次车机邀请，并记下 AirPlay-Receiver-Device-ID。
            if (firstLine.startsWith("GET /ctrl-int/1/connect")) {
                // Uses the first header whose name matches case-insensitively; the request line
                // has no header name that can match.
                val devId = reqHead.lineSequence()
                .firstOrNull { it.substringBefore(':').trim().equals("AirPlay-Receiver-Device-ID", ignoreCase = true) }
                ?.substringAfter(':')
                ?.trim()
                // Counted even when the device-ID header is absent.
                val count = invites.incrementAndGet()
                log("CTRL: ✓ 车机 ctrl 邀请（第 $count 次，receiver=${devId ?: "?"}）——AirPlay 窗口已开启")
            }

            val out = sock.getOutputStream()
            // Both branches send the same reply; only the log line differs.
            if (firstLine.startsWith("GET /ctrl-int/")) {
                log("CTRL: ✓ 应答 ctrl-int 探测 200 OK")
            } else {
                log("CTRL: 未识别的请求，按 200 空应答处理（后续实现按需细化）")
            }

            // 回 200 空应答，Content-Length: 0 明示无应答体。
            val resp = "HTTP/1.1 200 OK\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
            out.write(resp.toByteArray(Charsets.US_ASCII))
            out.flush()

            // 应答后继续读一段（不解析，只 drain 进缓冲），以十六进制记录前 64 字节。
            sock.soTimeout = 3000
            val leftover = ByteArrayOutputStream()
            val chunk = ByteArray(4096)
            try {
                while (true) {
                    val n = input.read(chunk)
                    if (n < 0) break
                    leftover.write(chunk, 0, n)
                    if (leftover.size() > 65536) break // 防失控膨胀
                }
            } catch (_: IOException) { /* 读超时/断开视为流尽 */ }
            if (leftover.size() > 0) {
                val bytes = leftover.toByteArray()
                // Masking with 0xff prints negative bytes as two hex digits, for example -1 as ff.
                val hex = bytes.take(64).joinToString(" ") { "%02x".format(it.toInt() and 0xff) }
                log("CTRL: 应答后收到 ${bytes.size} 字节：$hex")
            }
            log("CTRL: $peer 连接结束")
        } catch (e: IOException) {
            log("CTRL: $peer 连接异常 - ${e.message}")
        } finally {
            runCatching { sock.close() }
        }
    }

    /** 读到请求头结束空行（\r\n\r\n）为止，返回所含文本；最多累积 [MAX_HEAD_BYTES]。 */
    private fun readUntilHeaderEnd(input: BufferedInputStream): String {
        val accum = ByteArrayOutputStream()
        val chunk = ByteArray(2048)
        // The limit is checked before each read, so up to 2047 bytes past MAX_HEAD_BYTES can be
        // accumulated. At the limit, EOF or a timeout, the text is returned without the blank-line
        // terminator.
        while (accum.size() < MAX_HEAD_BYTES) {
            val n = try {
                input.read(chunk)
            } catch (_: IOException) {
                break // 读超时/断开 => 收尾
            }
            if (n < 0) break
            accum.write(chunk, 0, n)
            // ISO-8859-1 maps each byte to exactly one char, so arbitrary bytes survive the
            // conversion and the search.
            val text = accum.toByteArray().toString(Charsets.ISO_8859_1) // 二进制走 1:1 字符集，防编码吃字节
            if (text.contains("\r\n\r\n")) return text
        }
        return accum.toByteArray().toString(Charsets.ISO_8859_1)
    }

    /** 停止广播与监听并释放资源。 */
    @Synchronized
    fun stop() {
        // Cleared first so acceptLoop's while condition fails once the socket close below unblocks
        // accept(). The invite count and registeredAtMillis are left untouched.
        registered = false
        registeredSsid = null
        registeredWithMac = null
        registeredNetwork = null
        activeListener?.let { l -> runCatching { nsdManager.unregisterService(l) } }
        activeListener = null
        runCatching { serverSocket?.close() }
        serverSocket = null
        log("CTRL: 已停止")
    }

    private fun createListener() = object : NsdManager.RegistrationListener {
        override fun onServiceRegistered(si: NsdServiceInfo) {
            log("CTRL: mDNS 注册成功 ${si.serviceName}")
        }
        override fun onRegistrationFailed(si: NsdServiceInfo, errorCode: Int) {
            // The socket, accept thread and listener stay in place; a later start() closes the
            // leftover socket before opening a new one.
            registered = false // 注册没成 => 不标记
            log("CTRL: mDNS 注册失败 code=$errorCode（下次会话自动重试）")
        }
        override fun onServiceUnregistered(si: NsdServiceInfo) {}
        override fun onUnregistrationFailed(si: NsdServiceInfo, errorCode: Int) {}
    }

    companion object {
        private const val TAG = "CTRL"

        /** CarPlay ctrl 服务类型。 */
        const val SERVICE_TYPE = "_carplay-ctrl._tcp"

        // 广播的服务名与 srcvers
        private const val SERVICE_NAME = "sender"
        private const val SENDER_SRCVERS = "950.7.1"

        // ensureForNetwork 的强制重注册去抖时长
        private const val FORCE_COOLDOWN_MILLIS = 2000L

        // 请求头最大累积字节，防恶意/异常连接吃爆内存
        private const val MAX_HEAD_BYTES = 16 * 1024

        /**
         * These test accessors expose the advertised constants without making them public.
         */
        internal fun advertisedSrcversForTest(): String = SENDER_SRCVERS
        internal fun advertisedServiceNameForTest(): String = SERVICE_NAME
        internal fun advertisedServiceTypesForTest(): List<String> = listOf(SERVICE_TYPE)
    }
}
