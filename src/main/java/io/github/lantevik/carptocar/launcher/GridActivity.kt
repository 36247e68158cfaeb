/*
 * Builds the launcher screen in code: an app grid with a letter column, and a music card and drag
 * handle that replace them in dashboard mode. VirtualLauncher and MediaSessionsState report
 * changes through three listener fields, and each one switches to the UI thread to rerun
 * applyMode, placeDashboard or showNowPlaying. The app list comes from VirtualLauncher's cache or
 * from a background load. Dragging the handle previews the split on screen and commits it on a
 * background thread, after which the map-layout listener positions the views.
 */
package io.github.lantevik.carptocar.launcher

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import io.github.lantevik.carptocar.media.MediaSessionsState
import io.github.lantevik.carptocar.util.Bg

/**
 * 图标网格：可启动应用（拼音排序）+ 右侧字母索引，点图标经 [VirtualLauncher.launchApp] 启动。
 * 仪表盘模式下网格隐藏，改显示音乐卡与分屏把手（位置由 VirtualLauncher 给出，地图 tile 由合成器叠在其上）。
 */
class GridActivity : AppCompatActivity() {

    private lateinit var grid: GridView
    private lateinit var index: LinearLayout
    private lateinit var musicCard: LinearLayout
    private lateinit var musicTitle: TextView
    private lateinit var musicArtist: TextView
    private lateinit var handle: FrameLayout
    private lateinit var pill: View
    private var apps: List<VirtualLauncher.AppEntry> = emptyList()

    /**
     * Kept as fields so onDestroy removes the same lambda instances that were added; they may be
     * called off the UI thread.
     */
    private val dashboardListener: (Boolean) -> Unit = { runOnUiThread { applyMode() } }
    private val mapLayoutListener: (Boolean) -> Unit = { runOnUiThread { placeDashboard() } }
    private val mediaListener: () -> Unit = { runOnUiThread { showNowPlaying() } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val d = resources.displayMetrics.density
        val root = FrameLayout(this).apply { setBackgroundColor(0xff101418.toInt()) }
        grid = GridView(this).apply {
            numColumns = GridView.AUTO_FIT
            columnWidth = (96 * d).toInt()
            stretchMode = GridView.STRETCH_COLUMN_WIDTH
            verticalSpacing = (12 * d).toInt()
            setPadding((16 * d).toInt(), (16 * d).toInt(), 0, (16 * d).toInt())
            setOnItemClickListener { _, _, pos, _ ->
                val c = apps[pos].component
                Bg.run("grid-launch") { VirtualLauncher.launchApp(c) }
            }
        }
        // The 28dp right margin leaves room for the letter index column at the grid's right edge.
        root.addView(grid, FrameLayout.LayoutParams(-1, -1).apply { rightMargin = (28 * d).toInt() })
        index = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(index, FrameLayout.LayoutParams((28 * d).toInt(), -1, Gravity.END))

        musicTitle = label(20f)
        musicArtist = label(15f).apply { alpha = 0.7f }
        musicCard = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            background = GradientDrawable().apply { cornerRadius = 16 * d; setColor(0xff1e2329.toInt()) }
            addView(musicTitle)
            addView(musicArtist)
        }
        // Card and handle start with zero size; placeDashboard gives them real layout params in
        // dashboard mode.
        root.addView(musicCard, FrameLayout.LayoutParams(0, 0))
        pill = View(this).apply {
            background = GradientDrawable().apply { cornerRadius = 3 * d; setColor(Color.LTGRAY) }
        }
        handle = FrameLayout(this).apply {
            addView(pill, FrameLayout.LayoutParams(0, 0, Gravity.CENTER))
            setOnTouchListener { _, e -> onHandleTouch(e) }
        }
        root.addView(handle, FrameLayout.LayoutParams(0, 0))
        setContentView(root)

        VirtualLauncher.addDashboardListener(dashboardListener)
        VirtualLauncher.addMapLayoutListener(mapLayoutListener)
        MediaSessionsState.addListener(mediaListener)
        // A cached list shows at once; otherwise the list is loaded on a background thread and
        // shown on the UI thread.
        val cached = VirtualLauncher.peekCachedApps()
        if (cached != null) showApps(cached)
        else Bg.run("grid-apps") {
            val list = VirtualLauncher.cachedApps(applicationContext)
            runOnUiThread { showApps(list) }
        }
        // Applied at creation so the first layout matches the current mode without waiting for a
        // listener.
        applyMode()
    }

    override fun onDestroy() {
        VirtualLauncher.removeDashboardListener(dashboardListener)
        VirtualLauncher.removeMapLayoutListener(mapLayoutListener)
        MediaSessionsState.removeListener(mediaListener)
        super.onDestroy()
    }

    /**
     * Overriding without calling super means Back does not finish this screen.
     */
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // 返回键不做任何事
    }

    private fun label(sizeSp: Float) = TextView(this).apply {
        setTextColor(Color.WHITE)
        textSize = sizeSp
        gravity = Gravity.CENTER
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
    }

    private fun showApps(list: List<VirtualLauncher.AppEntry>) {
        apps = list
        // The dock reads its running-app icons from this cache.
        VirtualLauncher.replaceIconCache(list.associate { it.component to it.icon })
        grid.adapter = AppsAdapter()
        index.removeAllViews()
        val first = LinkedHashMap<String, Int>()
        // Each index letter maps to the first position where it occurs, in list order. Labels at 0
        // to 2 under A and at 3 under B give A→0 and B→3.
        list.forEachIndexed { i, e -> first.putIfAbsent(VirtualLauncher.indexLetterOf(e.label), i) }
        for ((letter, pos) in first) {
            // Each letter gets an equal share of the column height (height 0, weight 1), and
            // tapping it scrolls the grid to its position.
            index.addView(label(11f).apply {
                text = letter
                setOnClickListener { grid.setSelection(pos) }
            }, LinearLayout.LayoutParams(-1, 0, 1f))
        }
    }

    private fun applyMode() {
        val dash = VirtualLauncher.dashboardMode
        grid.visibility = if (dash) View.GONE else View.VISIBLE
        // The index follows the grid and the handle follows the card, so only one set is visible
        // at a time.
        index.visibility = grid.visibility
        musicCard.visibility = if (dash) View.VISIBLE else View.GONE
        handle.visibility = musicCard.visibility
        if (dash) { placeDashboard(); showNowPlaying() }
    }

    /** 音乐卡从分屏线后 12px 起铺到应用区末端（四周留 16px）；把手居中于分屏线，厚 60px（流坐标）。 */
    private fun placeDashboard() {
        val musicStart = VirtualLauncher.dashMusicStartScreen()
        // A negative start means the split is not known yet, so the current layout stays.
        if (musicStart < 0) return
        val gs = VirtualLauncher.gridScale()
        val m = (16 * gs).toInt()
        val bottom = VirtualLauncher.dockAtBottom
        musicCard.layoutParams = FrameLayout.LayoutParams(-1, -1).apply {
            // With the dock at the bottom the card starts musicStart from the top, otherwise from
            // the left. The other sides get 16 scaled by gridScale.
            setMargins(if (bottom) m else musicStart, if (bottom) musicStart else m, m, m)
        }
        placeHandle(VirtualLauncher.dashHandleCenterScreen())
    }

    private fun placeHandle(center: Float) {
        val thick = (60 * VirtualLauncher.gridScale()).toInt()
        // The handle is centred on the split: centre 500 with thickness 60 starts it at 470.
        val start = (center - thick / 2f).toInt()
        handle.layoutParams = if (VirtualLauncher.dockAtBottom) {
            FrameLayout.LayoutParams(-1, thick).apply { topMargin = start }
        } else {
            FrameLayout.LayoutParams(thick, -1).apply { leftMargin = start }
        }
        val d = resources.displayMetrics.density
        // The pill lies along the split line: 48dp by 6dp when the dock is at the bottom, 6dp by
        // 48dp otherwise.
        val (w, h) = if (VirtualLauncher.dockAtBottom) 48 * d to 6 * d else 6 * d to 48 * d
        pill.layoutParams = FrameLayout.LayoutParams(w.toInt(), h.toInt(), Gravity.CENTER)
    }

    private fun onHandleTouch(e: MotionEvent): Boolean {
        // Raw screen coordinates keep the position independent of where the handle currently sits.
        val pos = if (VirtualLauncher.dockAtBottom) e.rawY else e.rawX
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                VirtualLauncher.previewDashSplitScreen(pos)
                placeHandle(pos)
            }
            // Up and cancel both commit the last position, on a background thread.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> Bg.run("dash-split") {
                // The map-layout listener places the card and handle at the committed split.
                VirtualLauncher.commitDashSplitScreen(pos)
            }
        }
        // Consuming every event, ACTION_DOWN included, keeps the rest of the gesture coming to the
        // handle.
        return true
    }

    private fun showNowPlaying() {
        val np = MediaSessionsState.nowPlaying
        // With nothing playing, a fixed placeholder title is shown and the artist line is cleared.
        musicTitle.text = np?.title ?: "未在播放"
        musicArtist.text = np?.artist.orEmpty()
    }

    private inner class AppsAdapter : BaseAdapter() {
        private val iconPx = (56 * resources.displayMetrics.density).toInt()
        override fun getCount() = apps.size
        override fun getItem(position: Int) = apps[position]
        override fun getItemId(position: Int) = position.toLong()
        /**
         * A new cell is built on each call, with the icon rounded by AppIcons at 56dp in pixels.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val e = apps[position]
            return LinearLayout(this@GridActivity).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_HORIZONTAL
                addView(ImageView(context).apply { setImageBitmap(AppIcons.rounded(e.icon, iconPx)) },
                    LinearLayout.LayoutParams(iconPx, iconPx))
                addView(label(13f).apply { text = e.label })
            }
        }
    }
}
