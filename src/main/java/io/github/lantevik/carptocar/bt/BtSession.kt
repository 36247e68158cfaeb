/*
 * Runs an iAP2 sender session over this link from start to close. It builds the session with the
 * local MAC and device name, waits for the CarPlay endpoint, then pumps incoming data on the
 * calling thread. The callbacks fire in a fixed order: onEndpoint, then onSessionReady, then
 * onLinkClosed once pumping ends.
 */
package io.github.lantevik.carptocar.bt

import android.content.Context
import io.github.lantevik.carptocar.iap2.CarPlayNowPlaying
import io.github.lantevik.carptocar.iap2.Iap2SenderSession
import io.github.lantevik.carptocar.transport.Iap2LinkChannel
import io.github.lantevik.carptocar.util.DeviceIdentity

/**
 * 在本链路上运行 iAP2 发送端会话：构造 [Iap2SenderSession]，`run()` 拿到端点后回调
 * [onEndpoint]，再回调 [onSessionReady]，随后阻塞读取入站数据直到链路关闭，最后回调 [onLinkClosed]。
 *
 * **阻塞函数**——须由调用方在后台线程调用。
 *
 * @param context 用于读取本机蓝牙 MAC 与设备名
 * @param forceBuickE5 原样传给 [Iap2SenderSession]
 */
fun Iap2LinkChannel.runSenderSession(
    context: Context,
    timeoutMillis: Long,
    log: (String) -> Unit,
    onEndpoint: (Iap2SenderSession.CarPlayEndpoint) -> Unit,
    onWifiCredentials: (Iap2SenderSession.WifiConfiguration) -> Unit,
    onEndpointUpdate: (Iap2SenderSession.CarPlayEndpoint) -> Unit,
    nowPlayingProvider: (() -> CarPlayNowPlaying?)? = null,
    onSessionReady: (Iap2SenderSession) -> Unit = {},
    onLinkClosed: () -> Unit = {},
    forceBuickE5: Boolean = false,
) {
    val session = Iap2SenderSession(
        link = this,
        log = { log(it) },
        localBluetoothMac = resolveBluetoothMac(context, log),
        localBluetoothDeviceName = DeviceIdentity.deviceName(context),
        onWifiCreds = onWifiCredentials,
        onEndpointUpdate = onEndpointUpdate,
        appContext = context.applicationContext,
        nowPlayingProvider = nowPlayingProvider,
        forceBuickE5 = forceBuickE5,
    )
    // run() 阻塞直到拿到端点。
    val endpoint = session.run(timeoutMillis)
    // The endpoint is reported before the session is handed to onSessionReady.
    onEndpoint(endpoint)
    onSessionReady(session)
    // 阻塞读取入站数据，直到链路关闭。
    session.pumpIncomingForever()
    // This is reached only if pumping returns normally; an exception from run or the pump skips
    // it.
    onLinkClosed()
}

/** 本机蓝牙 MAC：优先取缓存值，否则读取（允许回退到占位值）。 */
private fun resolveBluetoothMac(context: Context, log: (String) -> Unit): String? {
    DeviceIdentity.cachedBluetoothMac()?.let { return it }
    val mac = DeviceIdentity.bluetoothMac(context, forceRetry = true)
    // The placeholder is still returned and passed to the session; only the log message differs.
    if (mac == DeviceIdentity.PLACEHOLDER_MAC) {
        log("BT: ⚠ 未能解析真实蓝牙 MAC（仍是占位值）——车机会校验 0x4300 的传输标识，占位值可能导致它不下发 0x4301"
            + "（Shizuku 已移除，App 无法读系统蓝牙地址）")
    } else {
        log("BT: 本机蓝牙 MAC=$mac（0x4300/0x4E0E 与 ctrl 广播 TXT id 同源）")
    }
    return mac
}
