package io.github.lantevik.carptocar

import io.github.lantevik.carptocar.iap2.Iap2SenderSession
import io.github.lantevik.carptocar.net.WifiCarPlayConnector
import io.github.lantevik.carptocar.net.WifiSavedNetworks
import io.github.lantevik.carptocar.util.SysShell

/**
 * Owns the iAP2 sender session, including joining the car's Wi-Fi hotspot.
 */
object SessionController {

    /**
     * Cooperative cancellation flag for the connect path. The blocking steps
     * check it between steps and stop early once it is set.
     */
    @Volatile
    var connectCancelled = false

    /**
     * Current Wi-Fi phase hint shown as connect progress.
     */
    @Volatile
    var phaseHint: String? = null

    /**
     * Optional UI sink for short hints; null when no UI is bound.
     */
    @Volatile
    var uiHintSink: ((String) -> Unit)? = null

    /**
     * SSIDs already asked about forgetting their saved networks, so each is
     * asked at most once per process.
     */
    private val forgetPromptHandled: java.util.concurrent.ConcurrentHashMap.KeySetView<String, Boolean> =
        java.util.concurrent.ConcurrentHashMap.newKeySet()

    /**
     * If the system has saved networks for [ssid], asks the user whether to
     * forget them. "Yes" forgets them, "no" or no answer keeps them.
     */
    private fun promptForgetSavedNetworkIfAny(ssid: String) {
        // The SSID is marked as asked before the saved list is read, so a failed read or an empty
        // result also uses up the one prompt for this process.
        if (!forgetPromptHandled.add(ssid)) return  // already asked this process
        val ids = savedNetworkIds(ssid)
        if (ids.isEmpty()) return  // not in saved networks — nothing to forget

        appendLog(
            "WIFI: 系统里已保存热点 \"$ssid\"（netId=${ids.joinToString(",")}）" +
                "——询问用户是否清除（保留也能正常连接）"
        )
        val decision = askWifiJoinChoice(
            DialogSpec(
                title = "已保存该车机热点",
                message = "系统里保存过 \"$ssid\"。保留会让手机在进入范围时自动连接它，" +
                    "若该热点没有互联网，可能导致手机无法使用移动数据。\n\n" +
                    "「清除」只是不再自动连接，不影响本次使用；" +
                    "如果车机热点本身提供网络，选「保留」。",
                okText = "清除保存",
                cancelText = "保留",
            )
        )
        // Cancellation wins over the answer, so even a "yes" given after cancel forgets nothing.
        if (connectCancelled) return  // connect was cancelled during the prompt
        when (decision) {
            // Each netId is forgotten on its own; a failed forget is only logged and doesn't stop
            // the rest.
            true -> ids.forEach { id ->
                val r = SysShell.exec("cmd wifi forget-network $id", timeoutMs = 5_000L)
                appendLog("WIFI: 已按用户选择清除系统级保存的热点 \"$ssid\"（netId=$id ok=${r.ok}）")
            }
            false -> appendLog(
                "WIFI: 用户选择保留系统保存的 \"$ssid\"——继续以应用专属网络连接"
            )
            null -> appendLog(
                "WIFI: 无人应答是否清除保存的网络——按保留处理（不改用户配置）"
            )
        }
    }

    /**
     * System-saved network ids matching [ssid], read from `cmd wifi list-networks`;
     * empty if the list can't be read.
     */
    private fun savedNetworkIds(ssid: String): List<Int> {
        val r = SysShell.exec("cmd wifi list-networks", timeoutMs = 5_000L)
        // A failed read returns an empty list, which the caller treats as "nothing saved" and
        // skips the prompt.
        if (!r.ok) {
            appendLog("WIFI: 无法读取系统已保存网络（exit=${r.exitCode}）——跳过检查")
            return emptyList()
        }
        return WifiSavedNetworks.idsOf(r.output, ssid)
    }

    /**
     * WLAN is off: asks whether to open WLAN settings and, if so, waits up to
     * 120 s for the user to turn Wi-Fi on.
     *
     * True once Wi-Fi is on; false on refusal, no answer, timeout or cancel.
     */
    private fun waitForWifiEnabled(): Boolean {
        val decision = askWifiJoinChoice(
            DialogSpec(
                title = "WiFi 未开启",
                message = "连接车机热点需要打开手机 WLAN。是否打开 WLAN 设置？",
                okText = "打开 WLAN 设置",
                cancelText = "取消",
            )
        )
        // The answer is ignored once connect is cancelled, so WLAN settings are not opened.
        if (connectCancelled) return false
        return when (decision) {
            true -> {
                openWlanSettings()
                uiHintSink?.invoke("请在 WLAN 设置中打开 WiFi 开关")
                var waitedMs = 0
                // Polls every 2 s for at most 120_000 / 2_000 = 60 rounds. If Wi-Fi is already on
                // here, the loop never runs and no waiting hint is shown.
                while (shellWifiDisabled() && waitedMs < 120_000 && !connectCancelled) {
                    if (waitedMs == 0) {
                        phaseHint = "等待打开 WLAN（最长 120 秒，取消连接可中止）"
                        appendLog("WIFI: 等待用户打开 WLAN（最长 120 秒，取消连接可中止）")
                    }
                    Thread.sleep(2_000)
                    waitedMs += 2_000
                }
                when {
                    // Cancel is checked first, so a cancelled wait reports cancellation even while
                    // Wi-Fi is still off.
                    connectCancelled -> { phaseHint = "已取消连接"; false }
                    shellWifiDisabled() -> {
                        phaseHint = "WiFi 未开启——无法连接车机热点"
                        appendLog("WIFI: 等待超时 WiFi 仍未开启——自动加入中止，请打开 WLAN 后重新连接")
                        false
                    }
                    else -> true
                }
            }
            false -> {
                phaseHint = "已取消——连接车机热点需要开启 WLAN"
                appendLog("WIFI: 用户取消——自动加入中止（WiFi 未开启）")
                false
            }
            null -> {
                // No answer: abort without enabling Wi-Fi
                phaseHint = "WiFi 未开启——连接车机热点需要开启 WLAN"
                appendLog("WIFI: 弹窗无人应答——自动加入中止（WiFi 未开启）")
                false
            }
        }
    }

    /**
     * The specifier join failed: asks whether to retry it or to connect
     * manually in WLAN settings.
     */
    private fun promptSpecifierFailed(wifi: Iap2SenderSession.WifiConfiguration, shellReady: Boolean) {
        // Cancellation is checked on both sides of the dialog, so a cancel while it is open still
        // stops the retry.
        if (connectCancelled) return
        val decision = askWifiJoinChoice(
            DialogSpec(
                title = "未能加入车机热点",
                message = "系统没有允许加入 \"${wifi.ssid}\"" +
                    "（可能点了拒绝，或热点不在范围内）。\n\n" +
                    "「重试」会再次弹出系统确认框。也可以到 WLAN 设置手动连接" +
                    "——手动连接会把热点保存为系统网络，可能影响移动数据。",
                okText = "重试",
                cancelText = "打开 WLAN 设置",
            )
        )
        if (connectCancelled) return
        when (decision) {
            true -> {
                // On retry, Unsupported falls back to the shell join, and Joined needs nothing
                // more here.
                when (val r = joinCarWifiSpecifier(wifi, shellReady)) {
                    is WifiCarPlayConnector.JoinResult.Joined -> Unit
                    WifiCarPlayConnector.JoinResult.Unsupported ->
                        legacyJoinCarWifi(wifi, shellReady)
                    WifiCarPlayConnector.JoinResult.Unavailable -> {
                        phaseHint = "未能加入车机热点——请到 WLAN 设置手动连接"
                        appendLog("WIFI: 重试仍未加入 \"${wifi.ssid}\"——请到系统 WLAN 手动连接")
                    }
                }
            }
            false -> manualJoinCarWifi(wifi)
            null -> {
                // No answer: abort
                phaseHint = "未能加入车机热点——请重新连接"
                appendLog("WIFI: 弹窗无人应答——自动加入中止")
            }
        }
    }

    /**
     * Manual join: copies the hotspot passphrase, opens WLAN settings and
     * waits up to 120 s for the phone to connect to the car hotspot, then
     * binds it.
     */
    private fun manualJoinCarWifi(wifi: Iap2SenderSession.WifiConfiguration) {
        copyHotspotPsk(wifi.passphrase)
        openWlanSettings()
        phaseHint = "请在 WLAN 设置中连接 ${wifi.ssid}…"
        appendLog("WIFI: 用户选择手动连接——等待 WLAN 连上 \"${wifi.ssid}\"（最长 120 秒）；注意：手动连接会把该热点保存为系统网络，若它没有互联网可能影响移动数据")
        // The deadline uses uptime. Each round sleeps before it checks, so the first SSID check
        // comes after 5 s, and the last sleep can run up to 5 s past the deadline.
        val deadline = android.os.SystemClock.uptimeMillis() + 120_000L
        while (android.os.SystemClock.uptimeMillis() < deadline) {
            if (connectCancelled) return
            Thread.sleep(5_000)
            val nowSsid = shellWifiStatus().second
            if (nowSsid == wifi.ssid) {
                bindCarWifiAndRegister(wifi.ssid)
                return
            }
        }
        phaseHint = "尚未连接 ${wifi.ssid}——自动加入已中止"
        appendLog("WIFI: 手动连接等待超时——自动加入中止")
    }

    /**
     * Fallback join through the `cmd wifi` shell, used when the network
     * specifier isn't supported. The passphrase is passed on the shell
     * command line.
     */
    private fun legacyJoinCarWifi(wifi: Iap2SenderSession.WifiConfiguration, shellReady: Boolean) {
        // Without a ready shell there is no way to join automatically, so only the hint is given.
        if (!shellReady) {
            phaseHint = "手机不在车机热点——请到 WLAN 设置加入 ${wifi.ssid}"
            appendLog(
                ">>> 手机不在车机热点 \"${wifi.ssid}\" 且无法自动加入" +
                    "（需要手动在系统 WLAN 里连一次）——请到 " +
                    "系统设置>WLAN 手动加入（密码可点「去连接」复制）"
            )
            return
        }
        val current = shellWifiStatus()
        // Already on the car hotspot: bind directly.
        if (current.second == wifi.ssid) {
            appendLog("WIFI: 手机已在车机热点 \"${current.second}\"——直接绑定")
            bindCarWifiAndRegister(wifi.ssid)
            return
        }
        if (connectCancelled) return

        val decision = askWifiJoinChoice(
            DialogSpec(
                title = "连接车机热点",
                message = "将自动加入 \"${wifi.ssid}\" 热点。该热点无互联网，系统可能自动切回原 WiFi。\n\n" +
                    "出现断连时，请到 WLAN 设置中主动连接 \"${wifi.ssid}\"（手动连接不会被切回）。",
                okText = "继续自动加入",
                cancelText = "打开 WLAN 设置",
            )
        )
        if (connectCancelled) return
        // Only an explicit "continue" (true) goes on to the automatic join. False switches to the
        // manual join, and null aborts.
        if (decision == false) {
            manualJoinCarWifi(wifi)
            return
        }
        if (decision == null) {
            phaseHint = "未能加入车机热点——请重新连接"
            appendLog("WIFI: 弹窗无人应答——自动加入中止")
            return
        }
        phaseHint = "正在自动加入车机热点 ${wifi.ssid}…"
        appendLog(
            ">>> 手机当前 WiFi: ${current.second ?: "未连接"}（非车机热点）" +
                "——已自动切换到 \"${wifi.ssid}\""
        )
        if (connectCancelled) return

        // Open networks pass `open` instead of a WPA2 passphrase.
        val psk = if (wifi.passphrase.isEmpty()) "open" else "wpa2 ${shellQuote(wifi.passphrase)}"
        val r = SysShell.exec(
            "cmd wifi connect-network ${shellQuote(wifi.ssid)} $psk",
            timeoutMs = 10_000L,
        )
        if (!r.ok) {
            phaseHint = "自动加入热点失败——请到 WLAN 设置加入 ${wifi.ssid}"
            appendLog(
                "WIFI: connect-network 失败（${r.output.take(80).ifEmpty { "exit=${r.exitCode}" }}）" +
                    "——请到 系统设置>WLAN 手动加入（密码可点「去连接」复制）"
            )
            return
        }
        phaseHint = "正在加入车机热点 ${wifi.ssid}…若被切回原 WiFi，请在 WLAN 中手动连接"
        appendLog("WIFI: connect-network 已发起（自动保存网络，等待切换…）")

        // Poll for the switch; an unknown current SSID is bound as well.
        repeat(20) {
            if (connectCancelled) {
                appendLog("WIFI: 自动加入已取消（用户断开）")
                return
            }
            val now = shellWifiStatus()
            when {
                now.second == null -> {
                    bindCarWifiAndRegister(wifi.ssid)
                    return
                }
                now.second == wifi.ssid -> {
                    appendLog("WIFI: 已切到车机热点 ${now.second}")
                    bindCarWifiAndRegister(wifi.ssid)
                    return
                }
            }
            Thread.sleep(800)
        }
        phaseHint = "未能在热点驻留——请到 WLAN 设置手动连接 ${wifi.ssid}"
        uiHintSink?.invoke("未能在热点驻留——请到 WLAN 设置中主动连接 ${wifi.ssid}")
        appendLog(
            ">>> WiFi 自动加入超时（可能被系统切回原 WiFi）" +
                "——请到 系统设置>WLAN 手动连接 \"${wifi.ssid}\"（手动连接不会被自动切回）"
        )
    }

}
