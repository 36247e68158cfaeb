package io.github.lantevik.carptocar.media

import android.graphics.Bitmap
import android.media.session.MediaController
import android.media.session.PlaybackState
import android.view.KeyEvent
import io.github.lantevik.carptocar.launcher.VirtualLauncher
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Shared media-session state: the currently observed controller, the last published
 * now-playing snapshot, and transport-control dispatch to that controller.
 */
object MediaSessionsState {

    data class NowPlaying(
        val title: String?,
        val artist: String?,
        val playing: Boolean,
        val art: Bitmap? = null,
        val pkg: String? = null,
        /** Base position in ms captured at [anchoredAtMs] (SystemClock.elapsedRealtime). */
        val positionMs: Long = 0L,
        val playbackSpeed: Float = 1f,
        val durationMs: Long = 0L,
        /** elapsedRealtime anchor when [positionMs] was captured; 0 = unknown anchor. */
        val anchoredAtMs: Long = 0L,
    ) {
        /**
         * Estimated position for display: while playing, the base position plus wall-clock
         * elapsed since the anchor, scaled by speed, clamped to [durationMs]. While paused we
         * present the frozen base position as-is.
         */
        fun displayPositionAt(elapsedRealtimeMs: Long): Long {
            // An unknown or zero duration always displays 0, even if a position is known, because
            // there is no bound to clamp against.
            if (durationMs <= 0L) return 0L
            val raw = if (!playing || anchoredAtMs <= 0L) {
                positionMs
            } else {
                // For example, position 10_000, anchor 5_000, now 7_000 and speed 1.5 give 10_000
                // + 3_000 = 13_000, which is then capped at durationMs.
                positionMs + ((elapsedRealtimeMs - anchoredAtMs) * playbackSpeed).toLong()
            }
            return raw.coerceIn(0L, durationMs)
        }
    }

    @Volatile var activeController: MediaController? = null
        internal set

    /** True once the notification-listener grant has been applied this process. */
    @Volatile var accessGranted: Boolean = false

    @Volatile var nowPlaying: NowPlaying? = null
        private set

    /** Listeners invoked whenever [publish] sees a change. */
    private val listeners = CopyOnWriteArrayList<() -> Unit>()

    fun addListener(listener: () -> Unit) {
        listeners.add(listener)
    }

    fun removeListener(listener: () -> Unit) {
        listeners.remove(listener)
    }

    /** Stores the new snapshot; logs and notifies listeners only on actual change. */
    fun publish(state: NowPlaying?) {
        val old = nowPlaying
        nowPlaying = state
        // Only title, artist, playing and art count as a change, and art is compared by reference.
        // Position, speed, duration or pkg updates are stored but notify no one. Publishing null
        // over null is not a change.
        val changed = !(old?.title == state?.title && old?.artist == state?.artist &&
            old?.playing == state?.playing && old?.art === state?.art)
        // Observed now-playing lands in the in-app log on change only (not every tick).
        if (changed) VirtualLauncher.logSink?.invoke("MEDIA: " +
            (state?.let { "${it.title ?: "?"} - ${it.artist ?: "?"} playing=${it.playing}" }
                ?: "无活跃会话"))
        if (!changed) return
        listeners.forEach {
            // A throwing listener is ignored so the remaining listeners still run.
            try { it() } catch (_: Throwable) {}
        }
    }

    /** Optional hook that re-runs controller selection when a resync is requested. */
    @Volatile var resyncHook: (() -> Unit)? = null

    fun requestResync() {
        resyncHook?.invoke()
    }

    /**
     * Sends the given transport action to the active controller. Returns false if no
     * controller is active, the action is unknown, or the call fails.
     */
    fun dispatchTransport(action: Int): Boolean {
        val controller = activeController ?: return false
        val transport = controller.transportControls ?: return false
        // Remote calls can fail if the session goes away; never let that crash the caller.
        return try {
            when (action) {
                ACTION_PLAY_PAUSE -> {
                    // Any state other than STATE_PLAYING, including buffering or a missing
                    // playback state, sends play.
                    val playing = controller.playbackState?.state == PlaybackState.STATE_PLAYING
                    if (playing) transport.pause() else transport.play()
                }
                ACTION_PLAY -> transport.play()
                ACTION_PAUSE -> transport.pause()
                ACTION_NEXT -> transport.skipToNext()
                ACTION_PREV -> transport.skipToPrevious()
                ACTION_SEEK_FORWARD -> transport.fastForward()
                ACTION_SEEK_BACK -> transport.rewind()
                else -> return false
            }
            true
        } catch (_: Throwable) {
            false
        }
    }

    private const val ACTION_NONE = -1
    private const val ACTION_PLAY_PAUSE = 1
    private const val ACTION_PLAY = 2
    private const val ACTION_PAUSE = 3
    private const val ACTION_NEXT = 4
    private const val ACTION_PREV = 5
    private const val ACTION_SEEK_FORWARD = 6
    private const val ACTION_SEEK_BACK = 7

    /**
     * Maps an Android KeyEvent keyCode (KEYCODE_MEDIA_*) to one of the
     * ACTION_* constants, or ACTION_NONE if it isn't a media key we handle.
     */
    fun transportActionFor(keyCode: Int): Int = when (keyCode) {
        KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> ACTION_PLAY_PAUSE
        KeyEvent.KEYCODE_MEDIA_PLAY -> ACTION_PLAY
        KeyEvent.KEYCODE_MEDIA_PAUSE -> ACTION_PAUSE
        KeyEvent.KEYCODE_MEDIA_NEXT -> ACTION_NEXT
        KeyEvent.KEYCODE_MEDIA_PREVIOUS -> ACTION_PREV
        KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> ACTION_SEEK_FORWARD
        KeyEvent.KEYCODE_MEDIA_REWIND -> ACTION_SEEK_BACK
        else -> ACTION_NONE
    }
}
