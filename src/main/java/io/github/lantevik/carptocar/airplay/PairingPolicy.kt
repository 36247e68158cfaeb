/*
 * Maps a pairing stage and a decoded error code to retry decisions and user advice. PairingMemory
 * and PairingRejectedException both call isDeterministic, so changing its code set changes both
 * when setup is skipped and the exception's flag.
 */
package io.github.lantevik.carptocar.airplay

/**
 * 配对失败的自动策略。纯函数，供连接流程与 UI 共同使用。
 */
object PairingPolicy {
    /** 认证失败、配对数上限、尝试次数用尽视为确定性错误：重试不会成功。 */
    fun isDeterministic(stage: PairingStage, code: PairingErrorCode?): Boolean =
        when (code) {
            // Only these three codes return true; null, unknown and recoverable codes return
            // false.
            PairingErrorCode.AUTHENTICATION,
            PairingErrorCode.MAX_PEERS,
            PairingErrorCode.MAX_TRIES,
            -> true
            else -> false
        }

    /** pair-setup 认证失败时值得尝试「已配对设备」快路径。 */
    fun shouldTryPairedFastPath(stage: PairingStage, code: PairingErrorCode?): Boolean =
        stage == PairingStage.PAIR_SETUP && code == PairingErrorCode.AUTHENTICATION

    /** 未知原因或 busy/backoff/unavailable 等可恢复原因时，可在同一阶段再试。 */
    fun shouldRetrySameStage(code: PairingErrorCode?): Boolean =
        code == null || code in setOf(
            PairingErrorCode.BACKOFF,
            PairingErrorCode.BUSY,
            PairingErrorCode.UNAVAILABLE,
        )

    /** 给用户看的解释文案。 */
    fun advice(stage: PairingStage, code: PairingErrorCode?): String = when {
        // This branch must stay before the next one, which matches AUTHENTICATION at any stage.
        code == PairingErrorCode.AUTHENTICATION && stage == PairingStage.PAIR_VERIFY ->
            "车机不认这台手机的配对身份：到车机「已连接设备/手机列表」里删掉本机再重连，" +
                "或在本机「断开」后重新配对。在此之前只能用明文会话（无音频、无触摸）"
        code == PairingErrorCode.AUTHENTICATION ->
            "车机拒绝了本次配对：先试「已配对设备」快路径；仍失败就去车机侧删掉本机的配对记录"
        code == PairingErrorCode.MAX_PEERS ->
            "车机保存的设备已达上限：到车机上删掉一台旧设备后重连"
        code == PairingErrorCode.MAX_TRIES ->
            "车机的配对尝试次数已用尽：等它自己解除（通常几分钟），期间可继续用明文会话"
        // UNAVAILABLE, UNKNOWN and a null code fall through to the generic message.
        code == PairingErrorCode.BACKOFF || code == PairingErrorCode.BUSY ->
            "车机暂时不接受配对：已按退避重试，无需操作"
        else ->
            "配对失败：车机上重新点一次本机图标；若持续失败请导出日志"
    }
}
