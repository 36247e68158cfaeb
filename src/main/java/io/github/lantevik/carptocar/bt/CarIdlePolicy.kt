package io.github.lantevik.carptocar.bt

/**
 * 闲置闹钟到期时的判据。
 *
 * **不带 Android 依赖**、纯决策；真正的闹钟/进程操作在 [CarIdleGuard]。
 */
object CarIdlePolicy {
    /**
     * [onIdleTimeout] 的判决。
     */
    enum class Verdict {
        /** 车机真的走了——可以退出进程 */
        CLOSE,

        /** 蓝牙已回连——不动作 */
        STILL_CONNECTED,

        /** 车机远离 30 秒，但画面仍在推流——暂不退进程 */
        STREAMING,

        /** 主界面在前台 */
        UI_VISIBLE,
    }

    /** 蓝牙断开到判决之间的宽限窗口 */
    const val IDLE_TIMEOUT_MILLIS = 30_000L

    /**
     * 宽限到期后的去留判决，按优先级依次判断。
     *
     * @param aclConnected 车机蓝牙是否已回连
     * @param streaming 当前是否往车机推流
     * @param uiVisible 主界面是否在前台
     * @return 判决
     */
    fun onIdleTimeout(aclConnected: Boolean, streaming: Boolean, uiVisible: Boolean): Verdict = when {
        // Order is the priority. For example, (false, true, true) gives STREAMING, and CLOSE needs
        // all three false.
        aclConnected -> Verdict.STILL_CONNECTED
        streaming -> Verdict.STREAMING
        uiVisible -> Verdict.UI_VISIBLE
        else -> Verdict.CLOSE
    }
}
