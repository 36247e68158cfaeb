package io.github.lantevik.carptocar.media

import android.content.ComponentName
import android.content.Context
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Handler
import android.os.Looper
import android.service.notification.NotificationListenerService

/**
 * Notification listener whose grant lets the app read the phone's active media sessions: it follows
 * the active session and publishes its now-playing snapshot to [MediaSessionsState].
 */
class MediaListenerService : NotificationListenerService() {

    private val handler = Handler(Looper.getMainLooper())
    private var sessionManager: MediaSessionManager? = null
    private var observed: MediaController? = null

    private val sessionsListener = MediaSessionManager.OnActiveSessionsChangedListener { select(it.orEmpty()) }

    private val controllerCallback = object : MediaController.Callback() {
        override fun onMetadataChanged(metadata: MediaMetadata?) = publish(observed)
        // A session that starts or stops playing may change which one is active.
        override fun onPlaybackStateChanged(state: PlaybackState?) = resync()
        override fun onSessionDestroyed() = resync()
    }

    override fun onListenerConnected() {
        NotificationAccess.markConnected()
        NotificationAccess.markGranted()
        MediaSessionsState.accessGranted = true
        val msm = getSystemService(MediaSessionManager::class.java) ?: return
        sessionManager = msm
        msm.addOnActiveSessionsChangedListener(sessionsListener, componentName(this), handler)
        MediaSessionsState.resyncHook = { handler.post { resync() } }
        resync()
    }

    override fun onListenerDisconnected() {
        NotificationAccess.markDisconnected()
        sessionManager?.removeOnActiveSessionsChangedListener(sessionsListener)
        sessionManager = null
        MediaSessionsState.resyncHook = null
        observe(null)
        MediaSessionsState.publish(null)
    }

    private fun resync() {
        val msm = sessionManager ?: return
        select(msm.getActiveSessions(componentName(this)))
    }

    /** The playing session wins; otherwise the first (most recently active) one. */
    private fun select(controllers: List<MediaController>) {
        val pick = controllers.firstOrNull { it.playbackState?.state == PlaybackState.STATE_PLAYING }
            ?: controllers.firstOrNull()
        if (pick?.sessionToken != observed?.sessionToken) observe(pick)
        publish(pick)
    }

    private fun observe(controller: MediaController?) {
        observed?.unregisterCallback(controllerCallback)
        observed = controller
        MediaSessionsState.activeController = controller
        controller?.registerCallback(controllerCallback, handler)
    }

    private fun publish(controller: MediaController?) {
        if (controller == null) { MediaSessionsState.publish(null); return }
        val meta = controller.metadata
        val state = controller.playbackState
        MediaSessionsState.publish(MediaSessionsState.NowPlaying(
            title = meta?.getString(MediaMetadata.METADATA_KEY_TITLE)
                ?: meta?.getString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE),
            artist = meta?.getString(MediaMetadata.METADATA_KEY_ARTIST)
                ?: meta?.getString(MediaMetadata.METADATA_KEY_ALBUM_ARTIST),
            playing = state?.state == PlaybackState.STATE_PLAYING,
            art = meta?.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART)
                ?: meta?.getBitmap(MediaMetadata.METADATA_KEY_ART),
            pkg = controller.packageName,
            positionMs = state?.position ?: 0L,
            playbackSpeed = state?.playbackSpeed ?: 1f,
            durationMs = meta?.getLong(MediaMetadata.METADATA_KEY_DURATION) ?: 0L,
            anchoredAtMs = state?.lastPositionUpdateTime ?: 0L,
        ))
    }

    companion object {
        fun componentName(ctx: Context): ComponentName = ComponentName(ctx, MediaListenerService::class.java)
    }
}
