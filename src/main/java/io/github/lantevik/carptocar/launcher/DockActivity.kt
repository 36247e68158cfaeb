/*
 * Hosts the dock strip of the launcher: a home/dashboard toggle button, one icon per running app,
 * a clock and a battery readout, all drawn over a blurred, dimmed wallpaper. The layout is a
 * bottom bar when the display is wider than tall and a sidebar otherwise, and that choice also
 * sizes icons and positions the wallpaper. Views update from VirtualLauncher, WallpaperStore and
 * DockPrefs listeners plus a 3-second poll and a per-minute clock tick, and onDestroy unregisters
 * every one of them. Sizes come from a design scale of densityDpi / 420, so at 560 dpi each design
 * unit is about 1.33 px.
 */
package io.github.lantevik.carptocar.launcher

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.RenderEffect
import android.graphics.Shader
import android.graphics.drawable.ColorDrawable
import android.os.BatteryManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.format.DateFormat
import android.util.TypedValue
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import io.github.lantevik.carptocar.R
import io.github.lantevik.carptocar.ui.WallpaperStore
import io.github.lantevik.carptocar.util.Bg

/**
 * Dock：首页按钮、运行中应用列表、时钟与电量，背后铺一层壁纸。
 */
class DockActivity : AppCompatActivity() {

    private var clockView: TextView? = null
    private var batteryText: TextView? = null
    private var batteryBar: View? = null
    private var batteryFill: View? = null
    private var appsContainer: LinearLayout? = null
    private var wallpaperView: ImageView? = null
    private var barForm = false
    private var dashboardListener: ((Boolean) -> Unit)? = null

    /**
     * Listeners may be called off the main thread, and refresh touches views, so the call is
     * posted to the UI thread.
     */
    private val refreshListener: () -> Unit = { runOnUiThread { refresh() } }
    // 轮询兜底：每 3 秒刷新一次运行中应用列表
    private val pollHandler = Handler(Looper.getMainLooper())
    private val pollRunnable = object : Runnable {
        override fun run() {
            refresh()
            pollHandler.postDelayed(this, 3000)
        }
    }

    private val clockHandler = Handler(Looper.getMainLooper())
    private val clockTicker = object : Runnable {
        override fun run() {
            clockView?.text = DateFormat.format("HH:mm", System.currentTimeMillis())
            clockView?.let { fitClockText(it) }
            val now = System.currentTimeMillis()
            // Waits until just past the next whole minute: at now % 60000 = 59000 the delay is
            // 1080 ms. The extra 80 ms makes the next tick land after the minute has rolled over.
            clockHandler.postDelayed(this, 60_080 - now % 60_000)
        }
    }

    /**
     * Starts at -1 so the first check always differs from the store's version and loads the
     * wallpaper once.
     */
    private var wallpaperShownVersion = -1L
    private val wallpaperListener: (Long) -> Unit = { refreshWallpaperIfChanged() }

    // 设置（遮罩不透明度、模糊）变化时，立即重新应用
    private val dockPrefsListener: () -> Unit = { runOnUiThread { applyDockPrefs() } }

    // 设计尺寸按 420dpi 给出，按 densityDpi 换算成缩放系数
    private fun getDesignScale(): Float = resources.displayMetrics.densityDpi / 420f

    private val batteryReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateBattery(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 横向铺开 → 底部栏；竖向 → 侧边栏
        val dm = resources.displayMetrics
        barForm = dm.widthPixels > dm.heightPixels
        setContentView(if (barForm) R.layout.activity_dock_bar else R.layout.activity_dock_sidebar)

        clockView = findViewById(R.id.dockClock)
        batteryText = findViewById(R.id.dockBatteryText)
        batteryBar = findViewById(R.id.dockBatteryBar)
        batteryFill = findViewById(R.id.dockBatteryFill)
        appsContainer = findViewById(R.id.dockApps)
        wallpaperView = findViewById(R.id.dockWallpaper)

        // Shows the home icon while dashboard mode is on and the dashboard icon otherwise, so the
        // button shows which mode a press leads to.
        val home = findViewById<ImageView>(R.id.dockHome)!!
        home.setOnClickListener { Bg.run("dock-home") { VirtualLauncher.onHomePressed() } }
        // 首页键图标随仪表盘模式切换
        dashboardListener = { dashboard: Boolean ->
            runOnUiThread { home.setImageResource(if (dashboard) R.drawable.ic_dock_home else R.drawable.ic_dock_dashboard) }
        }.also { VirtualLauncher.addDashboardListener(it) }
        // Sets the icon for the current mode at creation instead of waiting for a mode-change
        // callback.
        home.setImageResource(if (VirtualLauncher.dashboardMode) R.drawable.ic_dock_home else R.drawable.ic_dock_dashboard)

        VirtualLauncher.addRunningAppsListener(refreshListener)
        pollHandler.postDelayed(pollRunnable, 3000)

        clockHandler.post(clockTicker)
        // 字号按设计缩放系数换算成像素
        clockView?.setTextSize(TypedValue.COMPLEX_UNIT_PX, 22f * getDesignScale())
        batteryText?.setTextSize(TypedValue.COMPLEX_UNIT_PX, 13f * getDesignScale())
        // 宽度要等第一次布局之后才有
        clockView?.post { clockView?.let { fitClockText(it) } }

        // setupWallpaper sizes the view before loading the bitmap, because the decode target size
        // is read from its layout params.
        setupWallpaper()
        WallpaperStore.addListener(wallpaperListener)
        // Covers the case where setupWallpaper returned early, before reaching its own refresh;
        // otherwise the version check makes this call a no-op.
        refreshWallpaperIfChanged()
        // 遮罩透明度 / 模糊：存在设置里，监听变化立即重新应用
        DockPrefs.addListener(dockPrefsListener)
        applyDockPrefs()

        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the current battery state arrives right
        // after registration without waiting for a change.
        registerReceiver(batteryReceiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
    }

    override fun onDestroy() {
        VirtualLauncher.removeRunningAppsListener(refreshListener)
        dashboardListener?.let { VirtualLauncher.removeDashboardListener(it) }
        pollHandler.removeCallbacksAndMessages(null)
        clockHandler.removeCallbacks(clockTicker)
        WallpaperStore.removeListener(wallpaperListener)
        DockPrefs.removeListener(dockPrefsListener)
        // runCatching keeps teardown going if the receiver is no longer registered.
        runCatching { unregisterReceiver(batteryReceiver) }
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        refresh()
    }

    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // 返回键不做任何事
    }

    /**
     * 壁纸按整个投屏画面的尺寸铺开：底栏时 topMargin = -(streamH - dockHeight)，
     * 把大图上提，让它的底部落进栏里；侧栏时 left=top=0。
     */
    private fun setupWallpaper() {
        val streamW = VirtualLauncher.streamWidthPx
        val streamH = VirtualLauncher.streamHeightPx
        if (streamW <= 0 || streamH <= 0) return
        val view = wallpaperView ?: return
        val lp = view.layoutParams as? FrameLayout.LayoutParams ?: return
        if (barForm) {
            // Example: with a 1080 px stream and a 120 px dock, topMargin is -960, so only the
            // bottom 120 px of the full-screen image lines up with the bar.
            lp.topMargin = -(streamH - VirtualLauncher.dockHeightPx)
        } else {
            lp.leftMargin = 0
            lp.topMargin = 0
        }
        lp.width = streamW
        lp.height = streamH
        view.layoutParams = lp
        refreshWallpaperIfChanged()
    }

    private fun applyDockPrefs() {
        val scrim = findViewById<View>(R.id.dockScrim) ?: return
        // Maps the 0–100 setting onto alpha 0–255 with integer math; the default 20 gives alpha
        // 51.
        scrim.background = ColorDrawable(Color.argb(DockPrefs.scrimOpacity(this) * 255 / 100, 0, 0, 0))
        val view = wallpaperView ?: return
        val radius = DockPrefs.blur(this)
        if (radius <= 0) {
            view.setRenderEffect(null)
            return
        }
        // 模糊半径按设计缩放系数换算，最大 40
        view.setRenderEffect(RenderEffect.createBlurEffect(radius / 100f * 40f * getDesignScale(), radius / 100f * 40f * getDesignScale(), Shader.TileMode.CLAMP))
    }

    private fun refreshWallpaperIfChanged() {
        val view = wallpaperView ?: return
        val version = WallpaperStore.version
        if (version == wallpaperShownVersion) return
        // The version is recorded before decoding, so a failed decode is not retried until
        // WallpaperStore reports a new version.
        wallpaperShownVersion = version
        val lp = view.layoutParams as? FrameLayout.LayoutParams ?: return
        // Decoding runs off the UI thread, and only setImageBitmap is posted back to it.
        Bg.run("wallpaper-dock") {
            // 解码抛异常时就当没有图
            val bmp = runCatching { WallpaperStore.aspectFillCanvas(this, lp.width, lp.height) }.getOrNull()
            if (bmp != null) { VirtualLauncher.logSink?.invoke("WALLPAPER-DOCK: bitmap=${bmp.width}x${bmp.height} view=${lp.width}x${lp.height} top=${lp.topMargin}"); runOnUiThread { view.setImageBitmap(bmp) } }
            else VirtualLauncher.logSink?.invoke("WALLPAPER-DOCK: 解码失败")
        }
    }

    /** 按可用宽度把时钟字号从 22 逐步缩小（每次 0.5，最小 12，均为设计单位） */
    private fun fitClockText(view: TextView) {
        val maxWidth = view.width - view.paddingLeft - view.paddingRight
        if (maxWidth <= 0) return
        val scale = getDesignScale()
        val minSize = 12f * scale
        // Always restarts from full size, so a time string that fits again after shrinking grows
        // back to 22.
        var size = 22f * scale
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size)
        val paint = view.paint
        // Stops once the text fits or the size reaches 12; at scale 1 this takes at most 20 steps
        // of 0.5 px.
        while (size > minSize && paint.measureText(view.text.toString()) > maxWidth) {
            size -= 0.5f * scale
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size)
        }
    }

    private fun updateBattery(intent: Intent?) {
        val level = intent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = intent?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
        // A missing intent or missing extras leave the display unchanged instead of showing a
        // bogus percentage.
        if (level < 0 || scale <= 0) return
        // Example: level 45 with scale 50 gives 90%.
        val pct = level * 100 / scale
        val status = intent?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
        val charging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
            status == BatteryManager.BATTERY_STATUS_FULL
        runOnUiThread {
            batteryText?.text = (if (charging) "⚡" else "") + "$pct%"
            // 电量条宽度按电量百分比占满轨道宽，至少 3dp
            val bar = batteryBar ?: return@runOnUiThread
            val fill = batteryFill ?: return@runOnUiThread
            // Posting waits for the track to be laid out; before that its width is 0 and the
            // resize is skipped.
            bar.post {
                val track = bar.width
                if (track > 0) {
                    val lp = fill.layoutParams as FrameLayout.LayoutParams
                    // With a 120 px track at 90% the fill is 108 px; at 1% it would be 1 px, so
                    // the 3 dp floor keeps a sliver visible.
                    lp.width = maxOf(track * pct / 100, (3 * resources.displayMetrics.density).toInt())
                    fill.layoutParams = lp
                }
            }
            fill.setBackgroundColor(if (pct <= 20) 0xffff6b6b.toInt() else 0xff34c759.toInt())
        }
    }

    private var lastRendered: List<String> = emptyList()

    private fun refresh() {
        val container = appsContainer ?: return
        // 列表没变就不重建
        val componentNames = synchronized(VirtualLauncher.runningApps) { VirtualLauncher.runningApps.map { it.flattenToString() } }
        // Comparing flattened component names avoids rebuilding all icon views on every 3-second
        // poll when nothing changed.
        if (componentNames == lastRendered) return
        lastRendered = componentNames
        container.removeAllViews()
        val density = resources.displayMetrics.density
        // Bar icons are 32 dp and sidebar icons 30 dp; with 6 dp padding on each side a bar cell
        // is 44 dp square.
        val iconSize = ((if (barForm) 32 else 30) * density).toInt()
        val pad = (6 * density).toInt()
        // 拷一份快照再遍历
        val running = synchronized(VirtualLauncher.runningApps) { VirtualLauncher.runningApps.toList() }
        val icons = VirtualLauncher.iconCache
        for (component in running) {
            // Components with no cached icon fall back to the system's default activity icon.
            val raw = icons[component] ?: packageManager.defaultActivityIcon
            // 图标裁成圆角
            val bmp = AppIcons.rounded(raw, iconSize)
            val icon = ImageView(this).apply {
                setImageBitmap(bmp)
                setPadding(pad, pad, pad, pad)
                contentDescription = component.shortClassName
                // 启动应用放到后台线程执行
                setOnClickListener { Bg.run("launch-app") { VirtualLauncher.launchApp(component) } }
            }
            val size = iconSize + pad * 2
            container.addView(icon, LinearLayout.LayoutParams(size, size))
        }
    }
}
