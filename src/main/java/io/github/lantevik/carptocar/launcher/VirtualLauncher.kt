/*
 * Runs the car-side desktop as up to four virtual displays (dock, app, supersampled app, map)
 * whose surfaces are handed out by a DualDisplayComposer built on the encoder surface. attach
 * works out the dock and app-area sizes from the stream size and density, lets the composer
 * deliver surfaces, then creates displays through the CarInputClient service or, failing that,
 * through DisplayManager, and starts the dock and grid activities. detach undoes all of this and
 * resets every id to -1, and attach always calls it first. Launches, dashboard and map-fullscreen
 * switches and split-line drags all read the ids and sizes that attach records, and SysShell
 * commands do the actual starting, task removal and window settings. Listeners are told about
 * dashboard, map-layout and running-app changes, and a cached, pinyin-sorted app list feeds the
 * launcher UI.
 */
package io.github.lantevik.carptocar.launcher

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.icu.text.Transliterator
import android.util.Log
import android.view.Surface
import io.github.lantevik.carptocar.input.CarInputClient
import io.github.lantevik.carptocar.launcher.settings.AppOrientationCompat
import io.github.lantevik.carptocar.media.NotificationAccess
import io.github.lantevik.carptocar.render.DualDisplayComposer
import io.github.lantevik.carptocar.render.OverlayCard
import io.github.lantevik.carptocar.ui.ScreenDimmer
import io.github.lantevik.carptocar.util.Bg
import io.github.lantevik.carptocar.util.SysShell
import java.util.concurrent.CopyOnWriteArrayList

/**
 * 驾驶桌编排者——四虚拟屏（dock / app / appHi / map）生命周期 + 启动应用 + 视图切换。
 *
 * 优先走受信 shell 创建虚拟屏；受信服务不可用或创建失败时回退应用侧 createVirtualDisplay。
 */
object VirtualLauncher {

    /**
     * Upper bound on the supersample factor. SUPERSAMPLE_MAX_HEIGHT can lower it further so that
     * the hi display never gets taller than 1620 px.
     */
    private const val APP_SUPERSAMPLE = 1.5f
    const val DASH_SPLIT_DEFAULT_FRACTION = 0.5f
    const val DASH_SPLIT_MAX_FRACTION = 0.8f
    const val DASH_SPLIT_MIN_FRACTION = 0.2f
    const val DOCK_WIDTH_DP = 48
    /**
     * Used both in the hi-display density formula and as the literal 1.05 in the
     * set-letterbox-style shell command, so the two values must be changed together.
     */
    private const val LETTERBOX_ASPECT_RATIO = 1.05f
    private const val LETTERBOX_TARGET_DP = 410f
    private const val MAP_DISPLAY_DPI = 200
    private const val PREF_KEY_DASH_SPLIT = "dashSplitFraction"
    private const val SUPERSAMPLE_MAX_HEIGHT = 1620
    private const val TAG = "VirtualLauncher"

    /** 当前虚拟屏是否由受信 shell 创建（决定 detach 时的释放方式）。 */
    @Volatile private var displaysViaService = false

    /**
     * These are only set on the DisplayManager fallback path. Displays made through the service
     * exist here only as ids, and detach releases them through the service.
     */
    private var dockDisplay: VirtualDisplay? = null
    private var appDisplay: VirtualDisplay? = null
    private var appHiDisplay: VirtualDisplay? = null
    private var mapDisplay: VirtualDisplay? = null

    private var composer: DualDisplayComposer? = null

    /**
     * A value of -1 means the display does not exist. detach resets all ids to -1, and every
     * launch or resize path checks for a negative id before acting.
     */
    @Volatile var dockDisplayId = -1; private set
    @Volatile var appDisplayId = -1; private set
    @Volatile var mapDisplayId = -1; private set

    // 超采样屏：独立高分辨率虚拟屏。
    @Volatile var appHiDisplayId = -1; private set
    /** 超采样屏的像素缩放比。 */
    @Volatile var hiScale = 1.0f; private set

    // 图标网格所在屏：有超采样屏时为 appHiDisplay，否则为 appDisplay。
    @Volatile var gridDisplayId = -1; private set

    /**
     * These record the pixel size each display was created or last resized to. resizeMapDisplay
     * compares against mapDisplayW/H to skip no-op resizes, and hintDisplaySize reports them.
     */
    @Volatile private var mapDisplayW = 0
    @Volatile private var mapDisplayH = 0
    @Volatile private var appDisplayW = 0
    @Volatile private var appDisplayH = 0
    @Volatile private var appHiDisplayW = 0
    @Volatile private var appHiDisplayH = 0

    /** 仪表盘模式：地图 tile + 音乐卡可见。 */
    @Volatile var dashboardMode = false; private set

    /** 地图当前为全屏——HOME 键处理用。 */
    @Volatile var mapFullscreen = false; private set

    /** 分屏时地图 tile 宽度（px）。 */
    @Volatile var mapTileWidth = 0; private set

    /** 分屏时地图 tile 高度（px）。 */
    @Volatile var mapTileHeight = 0; private set

    /** 流坐标下地图/音乐分屏线中心（px）。 */
    @Volatile var dashSplitPos = -1f; private set
    /**
     * Loaded from the "settings" preferences in attach and written back in commitDashSplit. It is
     * always kept within 0.2..0.8 by clampDashSplitFraction.
     */
    @Volatile private var dashSplitFraction = DASH_SPLIT_DEFAULT_FRACTION

    /**
     * Set to false in detach.
     */
    @Volatile private var watchdogActive = false
    private var watchdogThread: Thread? = null

    /**
     * Example: 0.95 becomes 0.8, 0.1 becomes 0.2, and 0.5 passes through unchanged.
     */
    fun clampDashSplitFraction(fraction: Float): Float =
        fraction.coerceIn(DASH_SPLIT_MIN_FRACTION, DASH_SPLIT_MAX_FRACTION)

    /** 分屏几何：main = 应用区沿分屏方向的长度。 */
    data class DashSplitGeom(
        val fraction: Float,
        val tileLen: Int,
        val tileEdge: Float,
        val splitCenter: Float,
        val otherStart: Float,
    )

    /**
     * The layout along the main axis is a 16 px margin, the map tile, a 24 px gap holding the
     * split line, the other pane, and a 16 px margin, so 56 px is removed before the fraction is
     * applied. Example: appMainLen=1000, fraction 0.5 gives per=944, tileLen=472, tileEdge=488,
     * splitCenter=500, otherStart=512, and the other pane then ends at 984.
     */
    fun dashSplitGeom(appMainLen: Int, fraction: Float): DashSplitGeom {
        // coerceAtLeast(1) keeps per positive even when the area is 56 px or smaller, so the tile
        // length never goes negative.
        val per = (appMainLen - 56).coerceAtLeast(1)
        val f = clampDashSplitFraction(fraction)
        val frontLen = (per * f).toInt()
        val edge = frontLen + 16f
        return DashSplitGeom(
            fraction = f,
            tileLen = frontLen,
            tileEdge = edge,
            splitCenter = edge + 12f,
            otherStart = edge + 24f,
        )
    }

    /**
     * The split runs along the stream's long axis: it uses the app-area height when the dock is at
     * the bottom and the width when the dock is on the left.
     */
    private fun splitMainLen(): Int = if (dockAtBottom) appAreaHeight else appAreaWidth

    /** 运行中的应用 ComponentName 集合（启动成功时登记）。 */
    val runningApps = LinkedHashSet<ComponentName>()
    /**
     * Copy-on-write, so listeners may add or remove themselves while a notification is iterating.
     */
    private val runningAppsListeners = CopyOnWriteArrayList<() -> Unit>()
    fun addRunningAppsListener(listener: () -> Unit) { runningAppsListeners.add(listener) }
    fun removeRunningAppsListener(listener: () -> Unit) { runningAppsListeners.remove(listener) }
    /**
     * Each listener runs inside runCatching, so one that throws does not stop the rest from being
     * called.
     */
    private fun notifyRunningAppsChanged() { for (l in runningAppsListeners) runCatching { l() } }

    /** 图标缓存：由 UI 层整体替换。 */
    @Volatile var iconCache: Map<ComponentName, Drawable> = emptyMap()
        /**
         * Only replaceIconCache writes this field. It swaps the whole map reference, and readers
         * never see a partly filled map.
         */
        private set

    fun replaceIconCache(fresh: Map<ComponentName, Drawable>) {
        iconCache = fresh
    }

    /**
     * All of these are filled in by attach and reset to 0 by detach. Zero therefore means no
     * session is active.
     */
    @Volatile var dockWidthPx = 0; private set
    @Volatile var dockHeightPx = 0; private set
    @Volatile var appHeightPx = 0; private set
    @Volatile var streamWidthPx = 0; private set
    @Volatile var streamHeightPx = 0; private set
    /** 应用可操作区尺寸（stream px）。 */
    @Volatile var appAreaWidth = 0; private set
    @Volatile var appAreaHeight = 0; private set

    /**
     * 是否底部停靠（流纵向，dock 横条在下）。
     * 否则 dock 竖条在左，app 占右侧。
     */
    @Volatile var dockAtBottom = false; private set

    /** 应用屏内容平移比例。 */
    @Volatile var tileSlideFraction = 0f; private set
    /**
     * The value is kept here as well as pushed to the composer, because the composer may be null
     * between sessions.
     */
    fun setTileSlide(fraction: Float) {
        tileSlideFraction = fraction
        // When no composer exists, this does nothing to the display. The stored tileSlideFraction
        // is not re-applied by attach.
        composer?.tileSlideFraction = fraction
    }

    /** 流帧率上限。 */
    fun setStreamFps(fps: Int) { composer?.targetFps = fps }

    /** 仪表盘态变化监听。 */
    private val dashboardListeners = CopyOnWriteArrayList<(Boolean) -> Unit>()
    /** 地图全屏态变化监听。 */
    private val mapLayoutListeners = CopyOnWriteArrayList<(Boolean) -> Unit>()
    fun addDashboardListener(listener: (Boolean) -> Unit) { dashboardListeners.add(listener) }
    fun removeDashboardListener(listener: (Boolean) -> Unit) { dashboardListeners.remove(listener) }
    /**
     * Passes the current dashboardMode to each listener instead of the value that triggered the
     * call, so listeners always see the latest state.
     */
    private fun notifyDashboard() {
        dashboardListeners.forEach { runCatching { it(dashboardMode) } }
    }
    fun addMapLayoutListener(listener: (Boolean) -> Unit) { mapLayoutListeners.add(listener) }
    fun removeMapLayoutListener(listener: (Boolean) -> Unit) { mapLayoutListeners.remove(listener) }
    private fun notifyMapLayout() {
        mapLayoutListeners.forEach { runCatching { it(mapFullscreen) } }
    }

    /** 地图应用包名（按优先级）。 */
    val MAP_PACKAGES_PRIORITY: List<String> = listOf(
        "com.autonavi.amapauto",
        "com.autonavi.minimap",
        "com.baidu.BaiduMap",
        "com.tencent.map",
    )

    /**
     * This is an exact match on the package name. Order matters only to whoever reads
     * MAP_PACKAGES_PRIORITY.
     */
    fun isMapPackage(packageName: String): Boolean = MAP_PACKAGES_PRIORITY.contains(packageName)

    /** 默认地图应用的 ComponentName。 */
    fun defaultMapComponent(context: Context): ComponentName? = DefaultMapPrefs.resolve(context)

    /** 图标网格在超采样屏上时返回其缩放比，否则 1。 */
    fun gridScale(): Float =
        if (gridDisplayId >= 0 && gridDisplayId == appHiDisplayId) hiScale else 1f

    /**
     * Returns the hi display only when the composer reports it as active and it exists. Otherwise,
     * including when there is no composer, it returns appDisplayId.
     */
    fun activeAppDisplayId(): Int =
        if (composer?.isActiveAppHi == true && appHiDisplayId >= 0) appHiDisplayId else appDisplayId

    fun activeAppScale(): Float =
        if (composer?.isActiveAppHi == true && appHiDisplayId >= 0) hiScale else 1f

    /** logSink：上层写入，把启动日志透传到调试面板。 */
    @Volatile var logSink: ((String) -> Unit)? = null
    /**
     * Group 1 is the task number. Group 2 is the token after the colon in "A=", which callers
     * treat as the package name.
     */
    val taskRegex = Regex("""Task\{[0-9a-f]+ #(\d+) type=standard A=\d+:(\S+)""")
    private val displayRegex = Regex("""Display: mDisplayId=(\d+)""")

    /** dumpsys activity activities → displayId → (包名 → 任务 ID)。 */
    private fun taskIdsByDisplayPkg(): Map<Int, Map<String, List<String>>> {
        val out = SysShell.exec("dumpsys activity activities", 4000).output
        val index = HashMap<Int, MutableMap<String, MutableList<String>>>()
        var cur = -1
        for (line in out.lineSequence()) {
            displayRegex.find(line)?.let { cur = it.groupValues[1].toInt() }
            val m = taskRegex.find(line) ?: continue
            // A package can have several tasks on one display, so the ids are collected into a
            // list in dump order.
            index.getOrPut(cur) { HashMap() }
                .getOrPut(m.groupValues[2]) { ArrayList() }
                .add(m.groupValues[1])
        }
        return index
    }

    private fun taskIdsOnDisplayPkg(pkg: String, displayId: Int): List<String> =
        tasksOf(taskIdsByDisplayPkg(), pkg, displayId)

    /**
     * Returns an empty list when the display or package is absent. Callers use emptiness to decide
     * whether to reuse a task or force a new one.
     */
    private fun tasksOf(
        snapshot: Map<Int, Map<String, List<String>>>,
        pkg: String,
        displayId: Int,
    ): List<String> = snapshot[displayId]?.get(pkg).orEmpty()

    /** 应用可操作区矩形（stream px）。 */
    fun appAreaRect(): RectF? {
        // Returns null before attach or after detach, because the stream sizes are 0 then.
        if (streamWidthPx <= 0 || streamHeightPx <= 0) return null
        // A bottom dock leaves the app area at the top with height appHeightPx. A left dock shifts
        // the app area right by dockWidthPx.
        return if (dockAtBottom) {
            RectF(0f, 0f, streamWidthPx.toFloat(), appHeightPx.toFloat())
        } else {
            RectF(dockWidthPx.toFloat(), 0f, streamWidthPx.toFloat(), streamHeightPx.toFloat())
        }
    }

    /**
     * Scales with the shorter stream side and is clamped to 120..1680 dpi before dividing by 160.
     * Example: a 1920x720 stream gives 720*420/540=560, so the density is 3.5.
     */
    fun uiDensity(): Float =
        (minOf(streamWidthPx, streamHeightPx) * 420f / 540f).coerceIn(120f, 1680f) / 160f

    /** 指定虚拟屏创建时的像素尺寸。 */
    fun hintDisplaySize(displayId: Int): Pair<Int, Int>? = when (displayId) {
        // Returns null for unknown ids and for displays whose recorded width is 0, for example
        // after detach.
        appDisplayId -> appDisplayW.takeIf { it > 0 }?.let { it to appDisplayH }
        appHiDisplayId -> appHiDisplayW.takeIf { it > 0 }?.let { it to appHiDisplayH }
        mapDisplayId -> mapDisplayW.takeIf { it > 0 }?.let { it to mapDisplayH }
        else -> null
    }

    fun setOverlayCard(card: OverlayCard?) {
        composer?.overlayCard = card
    }

    /** 启动器上下文（attach 设、detach 清）。 */
    @Volatile private var appContextRef: Context? = null
    /**
     * Non-null only between a successful attach and detach. goGrid, ensureMapTask and the
     * split-commit save all bail out or skip their work when it is null.
     */
    fun appContext(): Context? = appContextRef

    /**
     * 创建虚拟屏并在 dock/网格屏启动 Activity。优先走受信 shell（[CarInputClient.service]），
     * 受信服务不可用或创建失败时回退应用侧 DisplayManager.createVirtualDisplay。
     */
    fun attach(
        context: Context,
        encoderSurface: Surface,
        totalWidth: Int,
        totalHeight: Int,
        densityDpi: Int,
        log: (String) -> Unit,
    ): Boolean {
        // Calling detach first makes repeated attach calls start from a clean state. With all ids
        // at -1, detach releases nothing.
        detach()
        LetterboxHintController.resetSession()
        val d = densityDpi.toFloat()
        // Example: densityDpi=320 and a 100 percent dock width give 48*2*1=96 px, and the floor of
        // 80*dockPct px keeps a small dock usable on low-density streams.
        val dockPct = DockPrefs.widthPercent(context) / 100f
        val dockSize = (DOCK_WIDTH_DP * (d / 160f) * dockPct).toInt()
            .coerceAtLeast((80 * dockPct).toInt().coerceAtLeast(1))
        // dock 屏密度随宽度比例缩放，下限 120dpi。
        val dockDensity = (d * dockPct).toInt().coerceAtLeast(120)
        // Portrait streams get a bottom dock and landscape or square streams get a left dock.
        // Every later axis choice depends on this flag.
        dockAtBottom = totalHeight > totalWidth
        streamWidthPx = totalWidth; streamHeightPx = totalHeight
        val appAreaW: Int
        if (dockAtBottom) {
            // 竖屏：dock 横条在下。
            dockWidthPx = totalWidth
            dockHeightPx = dockSize
            // The 200 px floor keeps the app area from collapsing when the dock takes nearly the
            // whole stream.
            appHeightPx = (totalHeight - dockSize).coerceAtLeast(200)
            appAreaW = totalWidth
        } else {
            // 横屏：dock 竖条在左。
            dockWidthPx = dockSize
            dockHeightPx = totalHeight
            appHeightPx = totalHeight
            appAreaW = (totalWidth - dockSize).coerceAtLeast(200)
        }
        appAreaWidth = appAreaW; appAreaHeight = appHeightPx
        // Chooses a density that makes the app area about 410 dp wide, clamped to 160..640.
        // Example: 1824 px gives 711, which is clamped to 640.
        val baseDensity = (appAreaW / LETTERBOX_TARGET_DP * 160f).toInt().coerceIn(160, 640)
        dashSplitFraction = clampDashSplitFraction(
            context.getSharedPreferences("settings", Context.MODE_PRIVATE)
                .getFloat(PREF_KEY_DASH_SPLIT, DASH_SPLIT_DEFAULT_FRACTION)
        )
        if (dockAtBottom) {
            val geom = dashSplitGeom(appHeightPx, dashSplitFraction)
            // On a bottom dock the tile spans the full width minus the two 16 px margins, and only
            // its height follows the split fraction.
            mapTileWidth = appAreaW - 32
            mapTileHeight = geom.tileLen
            dashSplitPos = geom.splitCenter
        } else {
            val geom = dashSplitGeom(appAreaW, dashSplitFraction)
            mapTileWidth = geom.tileLen
            mapTileHeight = appHeightPx - 32
            // dashSplitGeom works in app-area coordinates, so the dock width is added to convert
            // to stream coordinates. Example: a 1824 px app area at 0.5 gives splitCenter 912, and
            // with a 96 px dock dashSplitPos becomes 1008.
            dashSplitPos = geom.splitCenter + dockWidthPx
        }
        // 超采样仅在横屏且应用区宽大于高时启用。
        val appHi = appAreaW > appHeightPx && !dockAtBottom
        // Example: an app height of 720 gives min(1.5, 1620/720=2.25)=1.5, so the hi display is
        // 2736x1080. An app height of 1200 gives min(1.5, 1.35)=1.35.
        val hiScaleV = if (appHi) minOf(APP_SUPERSAMPLE, SUPERSAMPLE_MAX_HEIGHT / appHeightPx.toFloat()) else 1f
        val appHiW = (appAreaW * hiScaleV).toInt()
        val appHiH = (appHeightPx * hiScaleV).toInt()
        hiScale = hiScaleV
        // Example: appHiH=1080 gives 1080/1.05/410*160≈401 dpi.
        val hiDensity = if (appHi) {
            (appHiH / LETTERBOX_ASPECT_RATIO / LETTERBOX_TARGET_DP * 160f).toInt().coerceIn(180, 640)
        } else baseDensity
        // 有超采样屏时，普通应用屏密度与超采样屏保持同一 dp 尺寸。
        val appDensity = if (appHi) {
            (appHeightPx * 160f / (appHiH * 160f / hiDensity)).toInt().coerceIn(160, 640)
        } else baseDensity

        val svc = CarInputClient.service
        val viaService = svc != null
        log("LAUNCHER: 虚拟屏模式=${if (viaService) "受信屏(shell)" else "应用屏(回退)"}")
        // The frame cap starts at 60 fps. setStreamFps can change it later through the same
        // composer.
        val comp = DualDisplayComposer(encoderSurface, totalWidth, totalHeight, dockAtBottom).also { it.targetFps = 60 }
        composer = comp
        // ok is set only inside onSurfacesReady, so the check after comp.start sees true only if
        // that callback has already run and created both the dock and app displays.
        var ok = false
        // The hi and map surfaces are nullable. Those displays are created only when their surface
        // is present.
        comp.onSurfacesReady = { dockSurf, appSurf, appHiSurf, mapSurf ->
            var created = false
            if (viaService) {
                // Any exception thrown in this block leaves created false, so control falls
                // through to the DisplayManager path below.
                runCatching {
                    val s = svc
                    // 先释放上一会话残留的同名受信虚拟屏。
                    (context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager)
                        .displays
                        .filter { it.name == "CarPlayDock" || it.name == "CarPlayApp" || it.name == "CarPlayAppHi" || it.name == "CarPlayMap" }
                        .forEach { display ->
                            runCatching { s.releaseDisplay(display.displayId) }
                                .onSuccess { log("LAUNCHER: 已释放残留虚拟屏 ${display.name}#${display.displayId}") }
                        }
                    // Pauses 150 ms after the release calls before creating new displays that
                    // reuse the same names.
                    Thread.sleep(150)
                    val dId = s.createDisplay("CarPlayDock", dockWidthPx, dockHeightPx, dockDensity, dockSurf, false)
                    val aId = s.createDisplay("CarPlayApp", appAreaW, appHeightPx, appDensity, appSurf, true)
                    val hiId = if (appHiSurf != null)
                        s.createDisplay("CarPlayAppHi", appHiW, appHiH, hiDensity, appHiSurf, true)
                    else -1
                    val mId = if (mapSurf != null)
                        s.createDisplay("CarPlayMap", appAreaW, appHeightPx, MAP_DISPLAY_DPI, mapSurf, true)
                    else -1
                    // The session needs only the dock and app displays. A missing hi or map
                    // display leaves its id at -1, and the features that depend on it check for
                    // that.
                    if (dId >= 0 && aId >= 0) {
                        dockDisplayId = dId; appDisplayId = aId; appDisplayW = appAreaW; appDisplayH = appHeightPx
                        if (hiId >= 0) { appHiDisplayId = hiId; appHiDisplayW = appHiW; appHiDisplayH = appHiH }
                        else if (appHiSurf != null) {
                            log("LAUNCHER: 超采样屏创建失败——本次会话全部走原生屏")
                        }
                        if (mId >= 0) { mapDisplayId = mId; mapDisplayW = appAreaW; mapDisplayH = appHeightPx }
                        else if (mapSurf != null) log("LAUNCHER: 地图屏创建失败——仪表盘无地图 tile")
                        created = true
                    } else {
                        if (dId < 0) log("LAUNCHER: 受信屏 CarPlayDock 创建失败（createVirtualDisplay 返回 null——ROM 限制 shell 侧虚拟屏？）")
                        if (aId < 0) log("LAUNCHER: 受信屏 CarPlayApp 创建失败（同上）")
                        if (dId >= 0) runCatching { s.releaseDisplay(dId) }
                        if (aId >= 0) runCatching { s.releaseDisplay(aId) }
                        if (hiId >= 0) runCatching { s.releaseDisplay(hiId) }
                        if (mId >= 0) runCatching { s.releaseDisplay(mId) }
                    }
                }.onFailure { log("LAUNCHER: 受信屏创建异常 ${it.message}") }
            }
            if (created) {
                // Records how the displays were made, so detach and resizeMapDisplay take the
                // service route for this session.
                displaysViaService = true
                log("LAUNCHER: 三屏创建(受信) dock=$dockDisplayId(${dockWidthPx}px) app=$appDisplayId(${appAreaW}x${appHeightPx} @${appDensity}dpi) appHi=$appHiDisplayId(${appHiW}x${appHiH} @${hiDensity}dpi scale=x${hiScaleV})")
                AppOrientationCompat.applyAllAsync(context, log)
                Bg.run("notification-access-session") {
                    NotificationAccess.ensureGranted(context.applicationContext, log)
                }
                LetterboxHintController.scheduleProbe(context, "会话建立")
            } else {
                // 回退：应用侧 createVirtualDisplay。
                val dm = context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
                // Fallback displays are owned by the VirtualDisplay objects kept in the fields.
                // Their ids are read back from those objects, and -1 is used if creation returned
                // null.
                dockDisplay = dm.createVirtualDisplay("CarPlayDock", dockWidthPx, dockHeightPx, dockDensity, dockSurf, 0x9, null, null)
                appDisplay = dm.createVirtualDisplay("CarPlayApp", appAreaW, appHeightPx, appDensity, appSurf, 0x9, null, null)
                if (appHiSurf != null) {
                    appHiDisplay = dm.createVirtualDisplay("CarPlayAppHi", appHiW, appHiH, hiDensity, appHiSurf, 0x9, null, null)
                    appHiDisplayId = appHiDisplay?.display?.displayId ?: -1
                    appHiDisplayW = appHiW; appHiDisplayH = appHiH
                }
                if (mapSurf != null) {
                    mapDisplay = dm.createVirtualDisplay("CarPlayMap", appAreaW, appHeightPx, MAP_DISPLAY_DPI, mapSurf, 0x9, null, null)
                    val mId = mapDisplay?.display?.displayId ?: -1
                    if (mId >= 0) {
                        mapDisplayId = mId; mapDisplayW = appAreaW; mapDisplayH = appHeightPx
                    } else log("LAUNCHER: 地图屏（回退）创建失败——仪表盘无地图 tile")
                }
                dockDisplayId = dockDisplay?.display?.displayId ?: -1
                appDisplayId = appDisplay?.display?.displayId ?: -1
                appDisplayW = appAreaW; appDisplayH = appHeightPx
                log("LAUNCHER: 三屏创建(回退) dock=$dockDisplayId(${dockWidthPx}px) app=$appDisplayId(${appAreaW}x${appHeightPx} @${appDensity}dpi) appHi=$appHiDisplayId(${appHiW}x${appHiH} @${hiDensity}dpi scale=x${hiScaleV}) map=$mapDisplayId(${mapDisplayW}x${mapDisplayH})——受信屏不可用，已回退应用侧 PUBLIC 屏")
            }
            ok = dockDisplayId >= 0 && appDisplayId >= 0
        }
        try {
            // Passes 0x0 for the hi display when supersampling is off. The map input uses the full
            // app-area size, matching the size the map display is created at.
            comp.start(dockWidthPx, dockHeightPx, appAreaW, appHeightPx, if (appHi) appHiW else 0, if (appHi) appHiH else 0, appAreaW, appHeightPx)
            // dashSplitPos minus 12 equals tileEdge from dashSplitGeom, so the composer's tile
            // border starts at the split computed above.
            comp.tileEdgeOverride = dashSplitPos - 12f
            if (!ok) {
                log("LAUNCHER: 虚拟屏创建失败")
                detach(); return false
            }
            // This is applied to the app, hi and map displays before any activity starts there.
            // Negative ids are filtered out inside.
            applyIgnoreOrientationRequest(appDisplayId, appHiDisplayId, mapDisplayId)
            SysShell.exec("cmd window set-letterbox-style --aspectRatio 1.05")
            log("LAUNCHER: letterbox 宽高比=1.05 appDensity=${appDensity}dpi appHiDensity=${hiDensity}dpi")
            val pkg = context.packageName
            val dockOk = startOn(dockDisplayId, "$pkg/${DockActivity::class.java.name}")
            // The grid is placed on the hi display whenever one exists, so gridScale() later
            // reports hiScale.
            gridDisplayId = if (appHiDisplayId >= 0) appHiDisplayId else appDisplayId
            val gridOk = startOn(gridDisplayId, "$pkg/${GridActivity::class.java.name}")
            appContextRef = context.applicationContext
            log("LAUNCHER: dock=$dockOk grid=$gridOk gridDisplay=$gridDisplayId")
            // Makes the hi display the composer's active app view, matching where the grid was
            // just started.
            if (appHiDisplayId >= 0) comp.requestActiveApp(true)
            ScreenDimmer.attach(context)
            // Returns true only if both start commands reported "Starting:". If either fails, the
            // displays stay attached anyway.
            return dockOk && gridOk
        } catch (e: IllegalStateException) {
            // This path is reached when comp.start throws IllegalStateException. detach then
            // clears every partially set field.
            log("LAUNCHER: GL 合成器启动失败 - ${e.message}")
            detach(); return false
        }
    }

    /**
     * Releases everything attach set up and returns all fields to their pre-attach values.
     * Orientation flags are restored first, while the display ids are still known.
     */
    fun detach() {
        ScreenDimmer.detach()
        // 后台恢复各应用屏的方向请求设置。
        val dvIds = listOf(appDisplayId, appHiDisplayId, mapDisplayId).filter { it >= 0 }
        // The ids are copied into dvIds before being reset below, so the restore block can still
        // use them after the fields go back to -1.
        if (dvIds.isNotEmpty()) {
            Bg.run("orientation-cleanup") {
                for (id in dvIds) runCatching { setIgnoreOrientationRequest(id, false, false) }
            }
        }
        // 受信屏需通过服务释放。
        if (displaysViaService) {
            val svc = CarInputClient.service
            if (svc != null) {
                if (dockDisplayId >= 0) runCatching { svc.releaseDisplay(dockDisplayId) }
                if (appDisplayId >= 0) runCatching { svc.releaseDisplay(appDisplayId) }
                if (appHiDisplayId >= 0) runCatching { svc.releaseDisplay(appHiDisplayId) }
                if (mapDisplayId >= 0) runCatching { svc.releaseDisplay(mapDisplayId) }
            }
            displaysViaService = false
        }
        appContextRef = null
        watchdogActive = false
        runCatching { SysShell.exec("cmd window reset-letterbox-style aspectRatio") }
        // 先停合成器，再释放虚拟屏。
        runCatching { composer?.stop() }; composer = null
        runCatching { dockDisplay?.release() }; dockDisplay = null
        runCatching { appDisplay?.release() }; appDisplay = null
        runCatching { appHiDisplay?.release() }; appHiDisplay = null
        runCatching { mapDisplay?.release() }; mapDisplay = null
        dockDisplayId = -1; appDisplayId = -1; appHiDisplayId = -1; gridDisplayId = -1; mapDisplayId = -1
        mapTileWidth = 0; mapTileHeight = 0; dashSplitPos = -1f
        mapDisplayW = 0; mapDisplayH = 0; appDisplayW = 0; appDisplayH = 0; appHiDisplayW = 0; appHiDisplayH = 0
        appAreaWidth = 0; appAreaHeight = 0
        mapFullscreen = false
        LetterboxHintController.clear()
        // Listeners are notified only when the mode actually changes, so repeated detach calls do
        // not emit duplicate events.
        if (dashboardMode) { dashboardMode = false; notifyDashboard() }
        dockWidthPx = 0; dockHeightPx = 0; appHeightPx = 0
        dockAtBottom = false; hiScale = 1f
        streamWidthPx = 0; streamHeightPx = 0
    }

    /** 在指定屏全屏启动组件。 */
    private fun startOn(displayId: Int, component: String): Boolean {
        // Returns false for a missing display without running a shell command. Otherwise success
        // means the command succeeded and its output contains "Starting:".
        if (displayId < 0) return false
        val r = SysShell.exec("am start -n $component --display $displayId --windowingMode 1", 8000)
        return r.ok && r.output.contains("Starting:", ignoreCase = true)
    }

    /** 回图标网格。 */
    fun goGrid() {
        // If no grid display was recorded, it falls back to the plain app display.
        val displayId = if (gridDisplayId >= 0) gridDisplayId else appDisplayId
        // When not attached there is no context, and the method returns before touching the
        // composer or the letterbox state.
        val pkg = appContextRef?.packageName ?: return
        Bg.run("go-grid") {
            if (!startOn(displayId, "$pkg/${GridActivity::class.java.name}")) {
                Log.w(TAG, "回桌面失败")
            }
        }
        // The active view is switched right away, without waiting for the start command's result.
        composer?.requestActiveApp(appHiDisplayId >= 0 && displayId == appHiDisplayId)
        LetterboxHintController.clear()
    }

    /** HOME 键：地图全屏 → 仪表盘；仪表盘 → 桌面；其他 → 仪表盘。 */
    fun onHomePressed() {
        // Cycles the views: fullscreen map goes to dashboard, dashboard goes to desktop, and
        // anything else goes to dashboard.
        when {
            mapFullscreen -> { setMapFullscreen(false); showDashboard() }
            dashboardMode -> showDesktop()
            else -> showDashboard()
        }
    }

    /**
     * Sets the dashboard state before goGrid, so listeners and the tile layout change even if the
     * grid start later fails.
     */
    fun showDashboard() { syncDashboard(true); goGrid(); composer?.requestActiveApp(appHiDisplayId >= 0 && gridDisplayId == appHiDisplayId); logSink?.invoke("LAUNCHER: 仪表盘模式（地图 tile + 音乐卡）") }

    /** 同步仪表盘态；进入仪表盘时在后台确保默认地图启动并恢复分屏布局。 */
    fun syncDashboard(dashboard: Boolean) {
        // Listeners fire only on a real change. The map-task and layout work below still runs on
        // every call with true.
        if (dashboardMode != dashboard) { dashboardMode = dashboard; notifyDashboard() }
        if (dashboard) {
            Bg.run("dashboard-enter") {
                ensureMapTask()
                if (mapFullscreen) setMapFullscreen(false)
                // dashboardMode is checked again after ensureMapTask. If the mode was cleared by
                // then, the tile is not switched back to SPLIT.
                if (dashboardMode) {
                    resizeMapDisplay(false)
                    composer?.tileLayout = DualDisplayComposer.TileLayout.SPLIT
                }
            }
        } else {
            composer?.tileLayout = DualDisplayComposer.TileLayout.HIDDEN
        }
    }

    /**
     * Changes only the composer layout. dashboardMode, the listeners and the map display size are
     * left untouched.
     */
    fun showMapTile() { composer?.tileLayout = DualDisplayComposer.TileLayout.SPLIT }

    fun showDesktop() { syncDashboard(false); goGrid(); logSink?.invoke("LAUNCHER: 桌面模式（图标网格）") }

    /** 地图切全屏/分屏：resize 地图屏 + 切换 composer 布局。 */
    fun setMapFullscreen(fullscreen: Boolean) {
        // Does nothing when there is no map display or the state is already the requested one, so
        // notifyMapLayout fires only on real changes.
        if (mapDisplayId < 0 || mapFullscreen == fullscreen) return
        mapFullscreen = fullscreen
        resizeMapDisplay(fullscreen)
        composer?.tileLayout = if (fullscreen) DualDisplayComposer.TileLayout.FULLSCREEN
                               else DualDisplayComposer.TileLayout.SPLIT
        notifyMapLayout()
        logSink?.invoke("LAUNCHER: 地图屏 ${if (fullscreen) "全屏" else "分屏"}")
        // Leaving fullscreen clears the letterbox hint, and entering fullscreen schedules a probe
        // on the map display, but only when a context exists.
        if (fullscreen) appContextRef?.let { LetterboxHintController.scheduleProbe(it, "地图全屏", mapDisplayId) } else LetterboxHintController.clear()
    }

    /** 分屏线拖动预览（只更新 tile 边界，不保存、不 resize）。 */
    fun previewDashSplit(streamPos: Float) {
        // A null result means the split axis has no usable length, for example before attach, and
        // then the preview is ignored.
        val pos = clampDashSplitStream(streamPos) ?: return
        composer?.tileEdgeOverride = pos - 12f
    }

    /** 分屏落定：算 tile 尺寸 + 存比例 + resize 地图屏。返回最终流坐标。 */
    fun commitDashSplit(streamPos: Float): Float {
        val pos = clampDashSplitStream(streamPos) ?: return dashSplitPos
        // Inverts dashSplitGeom: splitCenter = offset + 28 + fraction*usable. Example: with offset
        // 0 and usable 944, pos 500 gives (500-28)/944=0.5.
        val g = dashSplitGeom(splitMainLen(), (pos - splitMainOffset() - 16 - 12f) / splitUsableLen())
        dashSplitPos = pos; dashSplitFraction = g.fraction
        // Only the dimension along the split axis changes. The cross dimension keeps the value
        // attach gave it.
        if (dockAtBottom) mapTileHeight = g.tileLen else mapTileWidth = g.tileLen
        composer?.tileEdgeOverride = pos - 12f
        // While the map is fullscreen, only the tile numbers are updated. The display is resized
        // to them the next time the split layout is restored.
        if (!mapFullscreen) resizeMapDisplay(false)
        notifyMapLayout()
        // Saved to the same "settings" file and key that attach reads, so the split survives the
        // next session. Without a context, nothing is saved.
        appContextRef?.getSharedPreferences("settings", Context.MODE_PRIVATE)
            ?.edit()?.putFloat(PREF_KEY_DASH_SPLIT, dashSplitFraction)?.apply()
        logSink?.invoke("LAUNCHER: 仪表盘分屏落定 ${if (dockAtBottom) "地图高" else "地图宽"}=${if (dockAtBottom) mapTileHeight else mapTileWidth}px（比例 ${"%.2f".format(dashSplitFraction)}）")
        return pos
    }

    /** 流坐标分屏线 → 网格屏坐标（×gridScale）。 */
    fun dashSplitScreenPos(): Float =
        if (dashSplitPos < 0f) -1f else gridScale() * (dashSplitPos - splitMainOffset())
    fun dashHandleCenterScreen(): Float =
        if (dashSplitPos < 0f) -1f else gridScale() * (dashSplitPos - splitMainOffset())
    /**
     * The music pane starts 12 px past the split center, at otherStart. Example: dashSplitPos
     * 1008, offset 96 and scale 1.5 give (912+12)*1.5=1386.
     */
    fun dashMusicStartScreen(): Int =
        if (dashSplitPos < 0f) -1 else ((dashSplitPos - splitMainOffset() + 12f) * gridScale()).toInt()
    /** 网格屏坐标 → 流坐标分屏线（预览/落定）。 */
    fun previewDashSplitScreen(centerScreen: Float) =
        previewDashSplit(splitMainOffset() + centerScreen / gridScale().coerceAtLeast(1e-6f))
    /**
     * Converts to the stream, commits, and converts back, so the caller gets the clamped position
     * in grid coordinates. The 1e-6 floor guards against dividing by zero.
     */
    fun commitDashSplitScreen(centerScreen: Float): Float =
        (commitDashSplit(splitMainOffset() + centerScreen / gridScale().coerceAtLeast(1e-6f)) - splitMainOffset()) * gridScale()

    /** 触点是否落在分屏把手上（底停靠看 y，左停靠看 x）。 */
    fun dashHandleHit(x: Float, y: Float): Boolean {
        // The handle can be hit only while the split is visible: a split exists, the dashboard is
        // on and the map is not fullscreen.
        if (dashSplitPos < 0f || !dashboardMode || mapFullscreen) return false
        val pos = if (dockAtBottom) y else x
        // The hit zone is 60 px wide in stream coordinates, centred on the split line.
        return pos in (dashSplitPos - 30f)..(dashSplitPos + 30f)
    }

    /** 应用区在流主轴上的起点（底停靠 0 / 左停靠 dockWidthPx）。 */
    private fun splitMainOffset(): Float = if (dockAtBottom) 0f else dockWidthPx.toFloat()
    /** 分屏线可动域长度。 */
    private fun splitUsableLen(): Int {
        val area = if (dockAtBottom) appAreaHeight else appAreaWidth
        // This is the same 56 px deduction used in dashSplitGeom. It can be zero or negative
        // before attach, and clampDashSplitStream treats that as unavailable.
        return area - 56
    }
    private fun clampDashSplitStream(streamPos: Float): Float? {
        val usable = splitUsableLen()
        if (usable <= 0) return null
        // The start is the 16 px margin plus half of the 24 px gap, so a fraction f maps to start
        // + f*usable. Example: usable 944 and offset 0 allow 216.8..783.2.
        val start = splitMainOffset() + 16 + 12f
        return streamPos.coerceIn(start + usable * DASH_SPLIT_MIN_FRACTION, start + usable * DASH_SPLIT_MAX_FRACTION)
    }

    /** 地图屏 resize 到当前尺寸（全屏 = 应用区 / 分屏 = 地图 tile），密度固定 200dpi。 */
    private fun resizeMapDisplay(fullscreen: Boolean) {
        val id = mapDisplayId
        if (id < 0) return
        val w = if (fullscreen) appAreaWidth else mapTileWidth
        val h = if (fullscreen) appAreaHeight else mapTileHeight
        // Skips the resize when the target is empty or matches the last applied size, which avoids
        // repeated resize calls during layout toggles.
        if (w <= 0 || h <= 0 || (w == mapDisplayW && h == mapDisplayH)) return
        runCatching {
            // The service path reports success itself. The local VirtualDisplay.resize path is
            // counted as success unless it throws.
            val ok = if (displaysViaService) {
                val svc = CarInputClient.service ?: return@runCatching
                svc.resizeDisplay(id, w, h, MAP_DISPLAY_DPI)
            } else {
                // A missing service or VirtualDisplay ends the block without updating the recorded
                // size, so a later call will try again.
                val vd = mapDisplay ?: return@runCatching
                vd.resize(w, h, MAP_DISPLAY_DPI); true
            }
            if (ok) {
                mapDisplayW = w; mapDisplayH = h
                // The composer's map input is resized only after the display resize succeeds,
                // keeping the two sizes in step.
                composer?.resizeMapInput(w, h)
                logSink?.invoke("LAUNCHER: 地图屏 resize → ${w}x${h}@200dpi（${if (fullscreen) "全屏" else "分屏"}）")
            }
        }
    }

    /** 地图应用直接启动到地图屏并切全屏。 */
    private fun launchMapOnMapDisplay(component: ComponentName): Boolean {
        // Listeners are told the dashboard is off even if it already was. After that the map goes
        // fullscreen before the launch command runs.
        dashboardMode = false; notifyDashboard()
        setMapFullscreen(true)
        // For one map package the spec names a fixed activity instead of the given component.
        val spec = if (component.packageName == "com.autonavi.amapauto") "com.autonavi.amapauto/.MainMapActivity"
                   else component.flattenToShortString()
        // 非默认地图：先移除其在地图屏上的旧任务。
        val defaultComp = appContextRef?.let { defaultMapComponent(it) }
        // Tasks of a non-default map package on the map display are removed before launching. The
        // default map's task is left in place.
        if (component.packageName != defaultComp?.packageName) {
            taskIdsOnDisplayPkg(component.packageName, mapDisplayId).forEach { tid ->
                SysShell.exec("am stack remove $tid", 4000)
            }
        }
        // The launch uses the same new-task flags as launchApp, so a fresh task is created on the
        // map display.
        val r = SysShell.exec("am start -n $spec --display $mapDisplayId -f 0x18000000", 8000)
        val ok = r.ok && r.output.contains("Starting:", ignoreCase = true)
        logSink?.invoke("LAUNCH(${component.packageName}): → 地图屏全屏 ok=$ok out=${r.output.take(80)}")
        // The running set is changed under its own lock, and listeners are called after the lock
        // is released.
        if (ok) { synchronized(runningApps) { runningApps.add(component) }; notifyRunningAppsChanged()
            appContextRef?.let { LetterboxHintController.scheduleProbe(it, "地图启动", mapDisplayId) } }
        return ok
    }

    /** 在地图屏启动默认地图应用。 */
    private fun ensureMapTask() {
        // Each guard logs a reason through logSink and returns, so entering the dashboard never
        // throws here because of missing state.
        if (mapDisplayId < 0) {
            logSink?.invoke("LAUNCHER: 地图屏未创建（mapDisplayId=-1）——跳过默认地图启动")
            return
        }
        val ctx = appContextRef
        if (ctx == null) {
            logSink?.invoke("LAUNCHER: appContext 未就绪——跳过默认地图启动")
            return
        }

        val defaultComp = defaultMapComponent(ctx)
        if (defaultComp == null) {
            logSink?.invoke("LAUNCHER: 未找到任何地图应用（白名单内）——地图 tile 空")
            return
        }
        val spec = if (defaultComp.packageName == "com.autonavi.amapauto") "com.autonavi.amapauto/.MainMapActivity"
            else defaultComp.flattenToShortString()
        // Unlike the other launch paths, no task-forcing flags are passed here.
        val lr = SysShell.exec(
            "am start -n $spec --display $mapDisplayId",
            8000,
        )
        val lok = lr.ok && lr.output.contains("Starting:", ignoreCase = true)
        logSink?.invoke("LAUNCHER: 默认地图 ${defaultComp.packageName} → 地图屏（display=$mapDisplayId）ok=$lok${if (!lr.ok) " err=${lr.output.take(120)}" else ""}")
    }

    /** 启动应用到虚拟屏（地图应用走地图屏，需超采样的走 appHiDisplay）。 */
    fun launchApp(component: ComponentName): Boolean {
        // Returns false when nothing is attached, before any shell command runs.
        if (appDisplayId < 0) return false
        AppOrientationCompat.awaitPending()
        val pkg = component.packageName
        // Map packages go to the map display only when one exists. Otherwise they launch like any
        // other app.
        if (isMapPackage(pkg) && mapDisplayId >= 0) {
            return launchMapOnMapDisplay(component)
        }
        val ctx = appContextRef
        // Supersampling needs a context, an existing hi display and a true result from
        // SupersamplePrefs for this component.
        val targetHi = ctx != null && appHiDisplayId >= 0 &&
            SupersamplePrefs.shouldSupersample(ctx, component)
        val disp = if (targetHi) appHiDisplayId else appDisplayId
        // A single dumpsys snapshot serves both the target-display check and the other-display
        // cleanup.
        val snapshot = taskIdsByDisplayPkg()
        val none = tasksOf(snapshot, pkg, disp).isEmpty()
        // 目标屏上无任务：清理该包在另一块应用屏上的旧任务，使其在目标屏新建任务。
        if (none) {
            // If the target is the hi display, the other display is the plain app display, and the
            // reverse.
            val other = if (disp == appHiDisplayId) appDisplayId else appHiDisplayId
            if (other >= 0) tasksOf(snapshot, pkg, other).forEach { t ->
                SysShell.exec("am stack remove $t", 4000)
                Log.i(TAG, "清理旧屏任务 pkg=${component.packageName} task=$t display=$other")
            }
        }
        // The fixed-activity spec for that one package also appends "--windowingMode 1".
        val spec = if (pkg == "com.autonavi.amapauto") "com.autonavi.amapauto/.MainMapActivity --windowingMode 1"
                   else component.flattenToShortString()
        // -f 0x18000000 = FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_MULTIPLE_TASK。
        val r = if (!none) SysShell.exec("am start -n $spec --display $disp", 8000)
                else SysShell.exec("am start -n $spec --display $disp -f 0x18000000", 8000)
        var ok = r.ok && r.output.contains("Starting:", ignoreCase = true)
        // When a task already exists on the target but the plain start failed, it retries once
        // with the new-task flags.
        if (!ok && !none) {
            val r2 = SysShell.exec("am start -n $spec --display $disp -f 0x18000000", 8000)
            ok = r2.ok && r2.output.contains("Starting:", ignoreCase = true)
        }
        // The log shows only the first command's output, even when the retry ran.
        logSink?.invoke("LAUNCH(${component.packageName}): hi=$targetHi disp=$disp onTarget=${!none} ok=$ok out=${r.output.take(80)}")
        if (ok) {
            synchronized(runningApps) { runningApps.add(component) }; notifyRunningAppsChanged()
            // 在仪表盘或地图全屏时打开普通应用：退出仪表盘并隐藏地图 tile。
            if (dashboardMode || mapFullscreen) {
                val wasMapFullscreen = mapFullscreen
                dashboardMode = false; mapFullscreen = false; notifyDashboard()
                if (wasMapFullscreen) notifyMapLayout()
                composer?.tileLayout = DualDisplayComposer.TileLayout.HIDDEN
                logSink?.invoke("LAUNCHER: 退出仪表盘（普通应用已打开）")
            }
            composer?.requestActiveApp(disp == appHiDisplayId)
            appContextRef?.let { LetterboxHintController.scheduleProbe(it, "应用启动", disp) }
        } else Log.w(TAG, "启动失败：${r.output.take(120)}")
        return ok
    }

    // ---------- 启动器 UI 数据 ----------

    data class AppEntry(val component: ComponentName, val label: String, val icon: Drawable)

    /** 可启动应用列表缓存。 */
    @Volatile private var appsCache: List<AppEntry>? = null

    private val hanLatinLock = Any()
    /**
     * This is an ICU transform ID: Han characters go to Latin, then Latin is folded to ASCII. The
     * instance is created on first use and shared.
     */
    private val hanLatin: Transliterator by lazy { Transliterator.getInstance("Han-Latin; Latin-ASCII") }

    /**
     * Calls are serialized on hanLatinLock. If transliteration throws, the original text is
     * returned unchanged.
     */
    private fun toLatin(text: String): String =
        synchronized(hanLatinLock) { runCatching { hanLatin.transliterate(text) }.getOrElse { text } }

    /**
     * Example: "Hello World 2" becomes "helloworld2". Spaces and punctuation are dropped, so
     * labels that differ only in those characters sort together.
     */
    private fun pinyinKey(label: String) = toLatin(label).lowercase().filter { it.isLetterOrDigit() }

    /** 排序键（拼音/字母，小写，仅字母数字）。 */
    fun sortKeyOf(label: String): String = pinyinKey(label)

    /**
     * Scans only on the first call or after invalidateAppsCache. Later calls return the same list
     * instance.
     */
    fun cachedApps(context: Context): List<AppEntry> =
        appsCache ?: scanLaunchableApps(context).also { appsCache = it }

    fun peekCachedApps(): List<AppEntry>? = appsCache

    /** 仅在尚无缓存时采用外部提供的列表。 */
    fun adoptAppsCache(apps: List<AppEntry>) {
        // Does nothing once a list is cached, so an adopted list cannot overwrite a scan that
        // already finished.
        if (appsCache == null) {
            appsCache = apps
        }
    }

    fun invalidateAppsCache() {
        appsCache = null
    }

    /**
     * Always rescans and does not touch appsCache.
     */
    fun launchableApps(context: Context): List<AppEntry> = scanLaunchableApps(context)

    private fun scanLaunchableApps(context: Context): List<AppEntry> {
        val pm = context.packageManager
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // This app's own launcher entries are excluded. The 200-entry cap is applied before
        // sorting, so it keeps the first 200 in query order, not the first 200 alphabetically.
        return pm.queryIntentActivities(intent, 0)
            .asSequence()
            .map { it.activityInfo }
            .filter { it.packageName != context.packageName }
            .map { info ->
                val label = info.loadLabel(pm).toString()
                // The sort key is computed once per entry and paired with it, so transliteration
                // is not repeated inside the comparator.
                Pair(AppEntry(ComponentName(info.packageName, info.name), label, info.loadIcon(pm)), pinyinKey(label))
            }
            .take(200)
            .toList()
            .sortedBy { it.second }
            .map { it.first }
    }

    /** 字母索引（数字归 #，中文取拼音首字母）。 */
    fun indexLetterOf(label: String): String {
        // An empty label and a label starting with a digit both map to "#".
        val c = label.firstOrNull() ?: return "#"
        if (c.isDigit()) return "#"
        // ASCII letters are uppercased directly. Other letters go through transliteration and take
        // its first a-z character, so "é" becomes "E". When transliteration yields no a-z
        // character, the result is "#".
        if (c.isLetter() && c < '\u0080') return c.uppercaseChar().toString()
        return toLatin(c.toString()).lowercase().firstOrNull { it in 'a'..'z' }?.uppercaseChar()?.toString() ?: "#"
    }

    /**
     * 给应用虚拟屏设 ignore-orientation-request，防竖屏应用旋转虚拟屏；并读回校验。
     */
    private fun applyIgnoreOrientationRequest(vararg ids: Int) {
        // Negative ids are filtered out. If none remain, nothing is run or logged.
        val valid = ids.filter { it >= 0 }
        if (valid.isEmpty()) return
        // unset holds the ids whose read-back output did not contain "true".
        val unset = valid.filterNot { setIgnoreOrientationRequest(it, true) }
        if (unset.isEmpty()) {
            logSink?.invoke("LAUNCHER: 应用屏已忽略方向请求 ${valid.joinToString("/")}（防竖屏应用旋转虚拟屏）")
        } else logSink?.invoke(
            "LAUNCHER: ⚠ 应用屏忽略方向请求失败 $unset（读回非 true）——竖屏应用可能旋转虚拟屏，导致画面比例异常与触摸漂移")
    }

    /** 设置单个屏的 ignore-orientation-request；verify 时读回确认，返回是否生效。 */
    private fun setIgnoreOrientationRequest(displayId: Int, enabled: Boolean, verify: Boolean = true): Boolean {
        // A missing display counts as success, so callers never see a failure for it.
        if (displayId < 0) return true
        val v = if (enabled) "true" else "false"
        // The set command's own result is ignored. Success is judged only by the later get
        // command.
        SysShell.exec("cmd window set-ignore-orientation-request -d $displayId $v", 3000)
        if (!verify) return true
        // The check is a substring test of the get output against "true" or "false".
        return SysShell.exec(
            "cmd window get-ignore-orientation-request -d $displayId", 3000).output.contains(v)
    }
}
