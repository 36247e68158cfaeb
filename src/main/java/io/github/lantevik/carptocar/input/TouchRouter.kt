/*
 * Routes each raw touch contact from the car screen to one of several virtual displays and injects
 * pointer events there. A contact goes first to the CarLife takeover, then to the letterbox hint
 * card, and is then scaled to stream coordinates. The launcher layout then maps it to the dock,
 * app, grid or map display, in coordinates local to that display. Press state kept across calls
 * pairs down, move and up on one display, turns a drag across displays into an up plus a new down,
 * and throttles moves on the same display. After injection, a tap detector on the map card may
 * switch the launcher to fullscreen map after a delay.
 */
package io.github.lantevik.carptocar.input

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import io.github.lantevik.carptocar.carlife.CarLifeHijack
import io.github.lantevik.carptocar.launcher.CardGesture
import io.github.lantevik.carptocar.launcher.LetterboxHintController
import io.github.lantevik.carptocar.launcher.VirtualLauncher
import io.github.lantevik.carptocar.launcher.resolveCardGesture
import io.github.lantevik.carptocar.launcher.settings.DisplayPrefs
import kotlin.math.abs

object TouchRouter {

    /** 触摸诊断日志汇点；[diag] 每秒限频一次。 */
    @Volatile var logSink: ((String) -> Unit)? = null

    /**
     * pressed becomes true only when pointerDown succeeds, and pressedDisplay is where that down
     * went, so later moves and the up in the gesture refer to it.
     */
    private var pressed = false
    private var pressedDisplay = -1
    /**
     * This is fed back into resolveCardGesture on each contact; it follows the contact's down
     * state on CONSUME and is cleared in every other case.
     */
    private var overlayPressed = false
    /**
     * Once set, every contact takes the grid-display path wherever it lands, until an up clears
     * the flag.
     */
    private var splitHandlePressed = false
    private var throttledCount = 0      // 节流命中累计
    private var lastThrottleLogAt = 0L
    private var failStreak = 0   // 注入服务不可用时只在首次失败记一条日志，服务恢复后重置
    private var diagAt = 0L
    /**
     * Any message within 1000 ms of the previous one is dropped, and diagAt still advances when
     * logSink is null.
     */
    private fun diag(msg: String) {
        val now = SystemClock.uptimeMillis()
        if (now - diagAt < 1000L) return
        diagAt = now
        logSink?.invoke("TOUCH: $msg")
    }

    /** drag 节流阈值（ms）：同屏连续 move 在此间隔内不注入；首次注入前从 DisplayPrefs 读取一次。 */
    @Volatile var moveThrottleMs: Long = 24L
    /**
     * The first onContact loads the preference once; later calls keep whatever value
     * moveThrottleMs holds.
     */
    @Volatile private var throttleInited = false

    private var lastInjectAt = 0L
    /**
     * A tap needs a Manhattan distance of at most 30 px and at most 400 ms from down to up, and it
     * is confirmed 300 ms after the up.
     */
    private const val TAP_MAX_MOVE_PX = 30
    private const val TAP_MAX_MS = 400L
    private const val TAP_CONFIRM_MS = 300L
    /**
     * Bound to the main looper, so the confirm Runnable runs on the main thread.
     */
    private val tapHandler = Handler(Looper.getMainLooper())

    /**
     * This is the slot of the finger that armed a tap, or -1; tapDragSlot holds a finger that
     * turned into a drag and blocks arming until that finger lifts.
     */
    private var tapArmSlot = -1
    private var tapDownAt = 0L
    private var tapX = 0
    private var tapY = 0
    private var tapDragSlot = -1
    private var tapConfirm: Runnable? = null

    // 触摸坐标到视频流坐标的缩放比例
    @Volatile private var coordScaleX = 1f
    @Volatile private var coordScaleY = 1f

    /**
     * If the view is 1280 wide and the stream is 1920, the scale is 1.5 and x=100 becomes 150; a
     * view size of zero or less keeps the scale at 1.
     */
    fun setCoordinateScale(viewW: Int, viewH: Int, streamW: Int, streamH: Int) {
        coordScaleX = if (viewW > 0) streamW.toFloat() / viewW else 1f
        coordScaleY = if (viewH > 0) streamH.toFloat() / viewH else 1f
    }

    fun onContact(context: Context, contact: TouchReports.Contact) {
        // CarLife 接管时触摸直接交给它处理
        if (CarLifeHijack.handleTouch(contact.slot, contact.xPixels, contact.yPixels, contact.down)) return
        // 抬起且坐标为 (0,0) 的报告直接丢弃
        if (!contact.down && contact.xPixels == 0 && contact.yPixels == 0) return
        val x = (contact.xPixels * coordScaleX).toInt().coerceAtLeast(0)
        val y = (contact.yPixels * coordScaleY).toInt().coerceAtLeast(0)
        // 留白提示卡片可见时优先处理落在其上的触摸
        val overlayVisible = LetterboxHintController.isVisible
        val overlayHit = overlayVisible && LetterboxHintController.contains(x, y)
        when (resolveCardGesture(overlayVisible, overlayPressed, contact.down, overlayHit, pressed)) {
            CardGesture.CONSUME -> { overlayPressed = contact.down; return }
            CardGesture.TAP -> { overlayPressed = false; LetterboxHintController.onTap(); return }
            CardGesture.NOT_HANDLED -> overlayPressed = false
        }
        val launcher = VirtualLauncher
        val dockW = launcher.dockWidthPx
        // Nothing can be routed until the dock has a width and both displays exist.
        if (dockW <= 0 || launcher.appDisplayId < 0 || launcher.dockDisplayId < 0) return

        val service = CarInputClient.service
        if (service == null) {
            // The post-increment makes this true only on the first failure after a success, and
            // the next line resets the count when the service is back.
            if (failStreak++ == 0) diag("触摸注入通道已停用（Shizuku 已移除）——本次会话未启用 CarLife 劫持，触摸无处可去")
            return
        }
        failStreak = 0

        // 分屏 handle 拖拽：splitHandlePressed 跟随 down/up，按住期间触摸发往 grid 屏
        var target: Int
        var ix: Int
        var iy: Int
        val onDock: Boolean

        // The handle is hit-tested only on a fresh down with no gesture in progress, and once
        // captured it keeps every contact until the up.
        if (splitHandlePressed
            || (contact.down && !pressed && launcher.dashHandleHit(x.toFloat(), y.toFloat()))
        ) {
            splitHandlePressed = contact.down
            // 无 grid 屏时退回当前前台应用屏
            target = launcher.gridDisplayId.takeIf { it >= 0 } ?: launcher.activeAppDisplayId()
            onDock = false
            if (launcher.dockAtBottom) {
                ix = x
                iy = y
            } else {
                // With dockW=200 and gs=1.5, x=500 maps to (500-200)*1.5=450 on the grid.
                val gs = launcher.gridScale().coerceAtLeast(1f)
                ix = ((x - dockW) * gs).toInt()
                iy = (y * gs).toInt()
            }
        } else if (launcher.dockAtBottom) {
            // With appHeightPx=600, y=650 lands on the dock at iy=50.
            onDock = y >= launcher.appHeightPx
            target = if (onDock) launcher.dockDisplayId else launcher.appDisplayId
            ix = x
            iy = if (onDock) y - launcher.appHeightPx else y
            // Redirecting to the map happens only once the tile slide has essentially finished
            // (≤0.01) and x is inside the app area.
            if (!onDock && launcher.mapDisplayId >= 0 && (launcher.mapFullscreen || launcher.dashboardMode) && launcher.tileSlideFraction <= 0.01f && x < launcher.appAreaWidth) {
                // 卡片模式下卡片区顶部 16px 不属于地图
                val my = if (launcher.mapFullscreen) y else y - 16
                // In card mode y=16 maps to my=0, and y below 16 gives a negative my, so the
                // contact stays on the app display.
                if (launcher.mapFullscreen || my in 0 until launcher.mapTileHeight) {
                    target = launcher.mapDisplayId
                    iy = my
                }
            }
        } else {
            onDock = x < dockW
            // App coordinates are scaled by activeAppScale (at least 1), while dock coordinates
            // are passed through unscaled.
            val sc = if (onDock) 1f else launcher.activeAppScale().coerceAtLeast(1f)
            target = if (onDock) launcher.dockDisplayId else launcher.activeAppDisplayId()
            ix = if (onDock) x else ((x - dockW) * sc).toInt()
            iy = if (onDock) y else (y * sc).toInt()
            // Map coordinates are not scaled; ix is measured from the dock edge.
            if (!onDock && launcher.mapDisplayId >= 0 && (launcher.mapFullscreen || launcher.dashboardMode) && launcher.tileSlideFraction <= 0.01f) {
                val lx = x - dockW
                val mapLimit = if (launcher.mapFullscreen) Int.MAX_VALUE else launcher.mapTileWidth
                if (lx in 0 until mapLimit) {
                    target = launcher.mapDisplayId
                    ix = lx
                    iy = y
                }
            }
        }
        if (target < 0) {
            diag("目标屏无效 dock=${launcher.dockDisplayId} app=${launcher.appDisplayId}")
            return
        }
        // 只节流同屏连续拖动中的 move；down、跨屏切换和 up 不节流
        val now = SystemClock.uptimeMillis()
        if (!throttleInited) {
            throttleInited = true
            moveThrottleMs = DisplayPrefs.moveThrottleMs(context).toLong()
        }
        // With a 24 ms threshold and the last injection at 1000, a move at 1010 is dropped and one
        // at 1030 is injected.
        if (moveThrottleMs > 0 && contact.down && pressed && pressedDisplay == target && now - lastInjectAt < moveThrottleMs) {
            throttledCount++
            if (now - lastThrottleLogAt > 5_000L) {
                logSink?.invoke("TOUCH: move 节流 ${moveThrottleMs}ms 生效——累计合并 $throttledCount 次")
                throttledCount = 0
                lastThrottleLogAt = now
            }
            return
        }
        try {
            val ok = when {
                // A rejected down leaves pressed false, so the next down retries as a fresh down;
                // the up branch clears pressed and sends the up to pressedDisplay.
                contact.down && !pressed -> { pressedDisplay = target; service.pointerDown(target, ix, iy).also { pressed = it } }
                // pressed stays true here whatever the result of the new down.
                contact.down && pressedDisplay != target -> {
                    // 跨屏拖动：先在旧屏合成 up（结果忽略），再在新屏 down
                    runCatching { service.pointerUp(pressedDisplay, 0, 0) }
                    pressedDisplay = target
                    service.pointerDown(target, ix, iy)
                }
                contact.down -> service.pointerMove(target, ix, iy)
                else -> { pressed = false; service.pointerUp(pressedDisplay, ix, iy) }
            }
            // 只在注入成功时刷新节流时间戳
            if (ok) lastInjectAt = now
            if (!ok) diag("注入被拒 disp=$target ($ix,$iy) down=${contact.down} pressed=$pressed pressedDisplay=$pressedDisplay")
            else if (contact.down) diag("注入OK disp=$target ($ix,$iy)")
        } catch (e: Exception) {
            diag("注入异常：${e.message}")
        }
        // inTile holds only when the map display is the target in card mode; tileX is relative to
        // the tile edge, minus 16 with a bottom dock and minus dockW otherwise.
        updateMapTileTap(launcher, contact, !onDock && target == launcher.mapDisplayId && launcher.dashboardMode && !launcher.mapFullscreen, if (launcher.dockAtBottom) x - 16 else x - dockW)
    }

    /**
     * Throttle timestamps, counters and failStreak are left untouched.
     */
    fun reset() {
        pressed = false
        pressedDisplay = -1
        overlayPressed = false
        splitHandlePressed = false
        cancelMapTileTap()
        tapDragSlot = -1
        coordScaleX = 1f
        coordScaleY = 1f
    }

    /** 仪表盘卡片模式下，地图卡片上的单击在抬起后延时确认，随后切到全屏地图；
     *  移动过远、超时或换手指都会取消。 */
    private fun updateMapTileTap(launcher: VirtualLauncher, c: TouchReports.Contact, inTile: Boolean, tileX: Int) {
        val now = SystemClock.uptimeMillis()
        val dashboardCardMode = launcher.dashboardMode && !launcher.mapFullscreen
        // Leaving card mode also cancels any tap that is pending.
        if (!dashboardCardMode) {
            cancelMapTileTap()
            return
        }
        if (c.down) {
            // 有待确认的点按时再次按下卡片即取消
            if (inTile && tapConfirm != null) { cancelMapTileTap(); return }
            // A tap is armed only when no finger is armed and no drag finger is pending.
            if (tapArmSlot < 0 && inTile && tapDragSlot < 0) {
                tapArmSlot = c.slot; tapDownAt = now; tapX = tileX; tapY = c.yPixels
            } else if (tapArmSlot >= 0 && (!inTile || c.slot != tapArmSlot || abs(tileX - tapX) + abs(c.yPixels - tapY) > TAP_MAX_MOVE_PX)) {
                // Moving more than 30 px, leaving the tile, or a down from another slot turns the
                // armed finger into a drag.
                tapDragSlot = tapArmSlot; cancelMapTileTap()
            }
            return
        }
        // While a drag is pending, every up stops here, and only the drag finger's own up clears
        // it.
        if (tapDragSlot >= 0) { if (c.slot == tapDragSlot) tapDragSlot = -1; return }
        if (tapArmSlot < 0 || c.slot != tapArmSlot) return
        // A down at (100,50) and an up at (110,60) after 200 ms gives a distance of 20 ≤ 30, so it
        // counts as a tap.
        val tap = inTile && now - tapDownAt <= TAP_MAX_MS && abs(tileX - tapX) + abs(c.yPixels - tapY) <= TAP_MAX_MOVE_PX
        cancelMapTileTap()
        if (tap) {
            tapConfirm = Runnable {
                tapConfirm = null
                // The mode is checked again because it may change during the 300 ms delay.
                if (launcher.dashboardMode && !launcher.mapFullscreen) {
                    logSink?.invoke("LAUNCHER: 地图卡片点按 → 全屏地图")
                    launcher.setMapFullscreen(true)
                }
            }
            tapHandler.postDelayed(tapConfirm!!, TAP_CONFIRM_MS)
        }
    }

    private fun cancelMapTileTap() {
        tapArmSlot = -1
        // Removing the callback stops a pending confirm from firing.
        tapConfirm?.let(tapHandler::removeCallbacks)
        tapConfirm = null
    }
}
