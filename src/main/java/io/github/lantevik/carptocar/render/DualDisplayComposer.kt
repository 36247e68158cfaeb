package io.github.lantevik.carptocar.render

import android.graphics.SurfaceTexture
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLExt
import android.opengl.EGLSurface
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.GLUtils
import android.opengl.Matrix
import android.view.Surface
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.util.concurrent.CountDownLatch

/**
 * 把 dock / app / appHi / map 四块虚拟屏的画面合成进编码器 Surface。
 *
 * Each virtual display draws into a SurfaceTexture made here; one render thread owns the EGL
 * context on the output surface and, at targetFps, draws the active app view, the map tile (split,
 * fullscreen or hidden), the dock strip and the overlay card on top.
 */
class DualDisplayComposer(
    private val output: Surface,
    private val outW: Int,
    private val outH: Int,
    private val dockAtBottom: Boolean,
) {
    enum class TileLayout { HIDDEN, SPLIT, FULLSCREEN }

    @Volatile var targetFps = 60
    /** 地图 tile 沿主轴滑出的比例（0 = 原位）。 */
    @Volatile var tileSlideFraction = 0f
    @Volatile var overlayCard: OverlayCard? = null
    /** 分屏时地图 tile 远端边界（流坐标，主轴）；负值 = 应用区中线。 */
    @Volatile var tileEdgeOverride = -1f
    @Volatile var tileLayout = TileLayout.HIDDEN
    /** (dock, app, appHi?, map?)：start 内、返回前在调用线程上回调。 */
    @Volatile var onSurfacesReady: ((Surface, Surface, Surface?, Surface?) -> Unit)? = null

    @Volatile private var activeHi = false
    val isActiveAppHi: Boolean get() = activeHi && appHiIn != null

    fun requestActiveApp(hi: Boolean) { activeHi = hi }

    private class Input(val tex: Int, w: Int, h: Int) {
        val st = SurfaceTexture(tex).apply { setDefaultBufferSize(w, h) }
        val surface = Surface(st)
        val matrix = FloatArray(16)
        @Volatile var fresh = false
        var hasImage = false
        init { st.setOnFrameAvailableListener { fresh = true } }
        fun latch() {
            if (!fresh) return
            fresh = false
            st.updateTexImage()
            st.getTransformMatrix(matrix)
            hasImage = true
        }
        fun release() { surface.release(); st.release() }
    }

    private var dockW = 0; private var dockH = 0; private var appW = 0; private var appH = 0
    private var dockIn: Input? = null
    private var appIn: Input? = null
    @Volatile private var appHiIn: Input? = null
    private var mapIn: Input? = null

    private var eglDisplay: EGLDisplay? = null
    private var eglContext: EGLContext? = null
    private var eglSurface: EGLSurface? = null
    private var oesProgram = 0
    private var texProgram = 0
    private var cardTex = 0
    private var cardShown: OverlayCard? = null
    private val cardMatrix = FloatArray(16).also {
        // Bitmap rows run top-down, GL texture rows bottom-up: v' = 1 - v.
        Matrix.setIdentityM(it, 0); Matrix.translateM(it, 0, 0f, 1f, 0f); Matrix.scaleM(it, 0, 1f, -1f, 1f)
    }
    private val quadPos = floats(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f)
    private val quadTex = floats(0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f)

    @Volatile private var running = false
    private var thread: Thread? = null

    /** Sizes of 0 leave that input out (no hi or map surface). Throws IllegalStateException when EGL/GL fails. */
    fun start(dockW: Int, dockH: Int, appW: Int, appH: Int, appHiW: Int, appHiH: Int, mapW: Int, mapH: Int) {
        this.dockW = dockW; this.dockH = dockH; this.appW = appW; this.appH = appH
        val ready = CountDownLatch(1)
        var failure: Throwable? = null
        running = true
        val t = Thread({
            try {
                setUp(dockW, dockH, appW, appH, appHiW, appHiH, mapW, mapH)
            } catch (e: Throwable) {
                failure = e
                tearDown()
                ready.countDown()
                return@Thread
            }
            ready.countDown()
            try { loop() } finally { tearDown() }
        }, "display-composer")
        thread = t
        t.start()
        ready.await()
        failure?.let {
            running = false; thread = null
            throw it as? IllegalStateException ?: IllegalStateException(it.message ?: it.javaClass.simpleName, it)
        }
        onSurfacesReady?.invoke(dockIn!!.surface, appIn!!.surface, appHiIn?.surface, mapIn?.surface)
    }

    /** 地图屏 resize 后同步其输入缓冲尺寸。 */
    fun resizeMapInput(w: Int, h: Int) {
        mapIn?.st?.setDefaultBufferSize(w, h)
    }

    fun stop() {
        running = false
        thread?.let { if (it !== Thread.currentThread()) it.join(2000) }
        thread = null
    }

    private fun setUp(dockW: Int, dockH: Int, appW: Int, appH: Int, appHiW: Int, appHiH: Int, mapW: Int, mapH: Int) {
        val dpy = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        if (dpy == null || dpy == EGL14.EGL_NO_DISPLAY) error("eglGetDisplay failed")
        eglDisplay = dpy
        val ver = IntArray(2)
        if (!EGL14.eglInitialize(dpy, ver, 0, ver, 1)) error("eglInitialize failed 0x${Integer.toHexString(EGL14.eglGetError())}")
        val attribs = intArrayOf(
            EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGLExt.EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE,
        )
        val configs = arrayOfNulls<EGLConfig>(1)
        val count = IntArray(1)
        if (!EGL14.eglChooseConfig(dpy, attribs, 0, configs, 0, 1, count, 0) || count[0] <= 0 || configs[0] == null) {
            error("eglChooseConfig failed")
        }
        val ctx = EGL14.eglCreateContext(dpy, configs[0], EGL14.EGL_NO_CONTEXT,
            intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0)
        if (ctx == null || ctx == EGL14.EGL_NO_CONTEXT) error("eglCreateContext failed")
        eglContext = ctx
        val surf = EGL14.eglCreateWindowSurface(dpy, configs[0], output, intArrayOf(EGL14.EGL_NONE), 0)
        if (surf == null || surf == EGL14.EGL_NO_SURFACE) error("eglCreateWindowSurface failed 0x${Integer.toHexString(EGL14.eglGetError())}")
        eglSurface = surf
        if (!EGL14.eglMakeCurrent(dpy, surf, surf, ctx)) error("eglMakeCurrent failed")
        oesProgram = program(FRAG_OES)
        texProgram = program(FRAG_2D)
        dockIn = Input(oesTexture(), dockW, dockH)
        appIn = Input(oesTexture(), appW, appH)
        if (appHiW > 0 && appHiH > 0) appHiIn = Input(oesTexture(), appHiW, appHiH)
        if (mapW > 0 && mapH > 0) mapIn = Input(oesTexture(), mapW, mapH)
    }

    private fun loop() {
        var next = System.nanoTime()
        while (running) {
            drawFrame()
            EGL14.eglSwapBuffers(eglDisplay, eglSurface)
            next += 1_000_000_000L / targetFps.coerceIn(1, 120)
            val wait = next - System.nanoTime()
            if (wait > 0) Thread.sleep(wait / 1_000_000, (wait % 1_000_000).toInt()) else next = System.nanoTime()
        }
    }

    private fun drawFrame() {
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST)
        GLES20.glViewport(0, 0, outW, outH)
        GLES20.glClearColor(0f, 0f, 0f, 1f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        listOfNotNull(dockIn, appIn, appHiIn, mapIn).forEach { it.latch() }
        // Rects are (left, top, right, bottom) in output pixels, origin top-left.
        val app = if (dockAtBottom) intArrayOf(0, 0, appW, appH) else intArrayOf(dockW, 0, dockW + appW, appH)
        drawOes(if (isActiveAppHi) appHiIn else appIn, app)
        val map = mapIn
        val layout = tileLayout
        if (map != null && layout != TileLayout.HIDDEN) {
            val tile = if (layout == TileLayout.FULLSCREEN) app.copyOf() else splitTile(app)
            // The tile slides out toward the start of the main axis; the app area clips it.
            val main = if (dockAtBottom) 1 else 0
            val shift = (tileSlideFraction.coerceIn(0f, 1f) * (tile[main + 2] - app[main])).toInt()
            tile[main] -= shift; tile[main + 2] -= shift
            GLES20.glEnable(GLES20.GL_SCISSOR_TEST)
            GLES20.glScissor(app[0], outH - app[3], app[2] - app[0], app[3] - app[1])
            drawOes(map, tile)
            GLES20.glDisable(GLES20.GL_SCISSOR_TEST)
        }
        drawOes(dockIn, if (dockAtBottom) intArrayOf(0, outH - dockH, dockW, outH) else intArrayOf(0, 0, dockW, dockH))
        drawCard()
    }

    /** 分屏 tile：主轴从应用区起点 +16 到 tileEdgeOverride，横轴两侧各留 16px。 */
    private fun splitTile(app: IntArray): IntArray {
        val edge = tileEdgeOverride
        return if (dockAtBottom) {
            val end = if (edge >= 0f) edge.toInt() else app[3] / 2
            intArrayOf(app[0] + 16, app[1] + 16, app[2] - 16, end)
        } else {
            val end = if (edge >= 0f) edge.toInt() else (app[0] + app[2]) / 2
            intArrayOf(app[0] + 16, app[1] + 16, end, app[3] - 16)
        }
    }

    private fun drawOes(input: Input?, r: IntArray) {
        if (input == null || !input.hasImage || r[2] <= r[0] || r[3] <= r[1]) return
        drawQuad(oesProgram, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, input.tex, input.matrix, r)
    }

    private fun drawCard() {
        val card = overlayCard ?: return
        if (card !== cardShown) {
            if (cardTex == 0) cardTex = texture(GLES20.GL_TEXTURE_2D)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, cardTex)
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, card.bitmap, 0)
            cardShown = card
        }
        val b = card.bounds
        GLES20.glEnable(GLES20.GL_BLEND)
        // Bitmaps are premultiplied.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        drawQuad(texProgram, GLES20.GL_TEXTURE_2D, cardTex, cardMatrix,
            intArrayOf(b.left.toInt(), b.top.toInt(), b.right.toInt(), b.bottom.toInt()))
        GLES20.glDisable(GLES20.GL_BLEND)
    }

    private fun drawQuad(prog: Int, target: Int, tex: Int, texMatrix: FloatArray, r: IntArray) {
        GLES20.glViewport(r[0], outH - r[3], r[2] - r[0], r[3] - r[1])
        GLES20.glUseProgram(prog)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(target, tex)
        GLES20.glUniform1i(GLES20.glGetUniformLocation(prog, "uTex"), 0)
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(prog, "uTexMatrix"), 1, false, texMatrix, 0)
        val pos = GLES20.glGetAttribLocation(prog, "aPos")
        val uv = GLES20.glGetAttribLocation(prog, "aTex")
        GLES20.glEnableVertexAttribArray(pos)
        GLES20.glVertexAttribPointer(pos, 2, GLES20.GL_FLOAT, false, 0, quadPos)
        GLES20.glEnableVertexAttribArray(uv)
        GLES20.glVertexAttribPointer(uv, 2, GLES20.GL_FLOAT, false, 0, quadTex)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        GLES20.glDisableVertexAttribArray(pos)
        GLES20.glDisableVertexAttribArray(uv)
    }

    private fun tearDown() {
        listOfNotNull(dockIn, appIn, appHiIn, mapIn).forEach { runCatching { it.release() } }
        dockIn = null; appIn = null; appHiIn = null; mapIn = null
        val dpy = eglDisplay ?: return
        if (eglContext != null) {
            if (oesProgram != 0) GLES20.glDeleteProgram(oesProgram)
            if (texProgram != 0) GLES20.glDeleteProgram(texProgram)
            if (cardTex != 0) GLES20.glDeleteTextures(1, intArrayOf(cardTex), 0)
        }
        EGL14.eglMakeCurrent(dpy, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
        eglSurface?.let { EGL14.eglDestroySurface(dpy, it) }
        eglContext?.let { EGL14.eglDestroyContext(dpy, it) }
        EGL14.eglReleaseThread()
        eglSurface = null; eglContext = null; eglDisplay = null
        oesProgram = 0; texProgram = 0; cardTex = 0; cardShown = null
    }

    private fun texture(target: Int): Int {
        val ids = IntArray(1)
        GLES20.glGenTextures(1, ids, 0)
        if (ids[0] == 0) error("glGenTextures failed")
        GLES20.glBindTexture(target, ids[0])
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        return ids[0]
    }

    private fun oesTexture() = texture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES)

    private fun program(fragment: String): Int {
        val prog = GLES20.glCreateProgram()
        if (prog == 0) error("glCreateProgram failed")
        GLES20.glAttachShader(prog, shader(GLES20.GL_VERTEX_SHADER, VERTEX))
        GLES20.glAttachShader(prog, shader(GLES20.GL_FRAGMENT_SHADER, fragment))
        GLES20.glLinkProgram(prog)
        val ok = IntArray(1)
        GLES20.glGetProgramiv(prog, GLES20.GL_LINK_STATUS, ok, 0)
        if (ok[0] == 0) error("link failed: ${GLES20.glGetProgramInfoLog(prog)}")
        return prog
    }

    private fun shader(type: Int, src: String): Int {
        val s = GLES20.glCreateShader(type)
        GLES20.glShaderSource(s, src)
        GLES20.glCompileShader(s)
        val ok = IntArray(1)
        GLES20.glGetShaderiv(s, GLES20.GL_COMPILE_STATUS, ok, 0)
        if (ok[0] == 0) error("shader compile failed: ${GLES20.glGetShaderInfoLog(s)}")
        return s
    }

    private companion object {
        const val VERTEX = """
attribute vec4 aPos;
attribute vec4 aTex;
uniform mat4 uTexMatrix;
varying vec2 vTex;
void main() { gl_Position = aPos; vTex = (uTexMatrix * aTex).xy; }
"""
        const val FRAG_OES = """
#extension GL_OES_EGL_image_external : require
precision mediump float;
varying vec2 vTex;
uniform samplerExternalOES uTex;
void main() { gl_FragColor = texture2D(uTex, vTex); }
"""
        const val FRAG_2D = """
precision mediump float;
varying vec2 vTex;
uniform sampler2D uTex;
void main() { gl_FragColor = texture2D(uTex, vTex); }
"""

        fun floats(vararg v: Float): FloatBuffer =
            ByteBuffer.allocateDirect(v.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().apply { put(v); position(0) }
    }
}
