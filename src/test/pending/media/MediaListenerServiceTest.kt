package io.github.lantevik.carptocar.media

import android.content.Context
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaController
import org.robolectric.shadows.ShadowMediaSessionManager
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MediaListenerServiceTest {

    private val ctx = RuntimeEnvironment.getApplication()

    private fun controller(title: String, state: Int): MediaController {
        val c = MediaController(ctx, MediaSession(ctx, title).sessionToken)
        val shadow = Shadow.extract<ShadowMediaController>(c)
        shadow.setPackageName("com.example.$title")
        shadow.setMetadata(MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, title)
            .putString(MediaMetadata.METADATA_KEY_ARTIST, "Artist $title").build())
        shadow.setPlaybackState(PlaybackState.Builder().setState(state, 5_000L, 1f).build())
        return c
    }

    @Test
    fun publishesThePlayingSessionAndFollowsItsMetadata() {
        val msm = Shadow.extract<ShadowMediaSessionManager>(ctx.getSystemService(MediaSessionManager::class.java))
        msm.addController(controller("Paused", PlaybackState.STATE_PAUSED))
        val playing = controller("Playing", PlaybackState.STATE_PLAYING)
        msm.addController(playing)

        Robolectric.setupService(MediaListenerService::class.java).onListenerConnected()
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(NotificationAccess.isConnected)
        assertSame(playing, MediaSessionsState.activeController)
        val now = MediaSessionsState.nowPlaying!!
        assertEquals("Playing" to "Artist Playing", now.title to now.artist)
        assertTrue(now.playing)
        assertEquals("com.example.Playing", now.pkg)

        val next = MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "Next Song").build()
        Shadow.extract<ShadowMediaController>(playing).apply { setMetadata(next); executeOnMetadataChanged(next) }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Next Song", MediaSessionsState.nowPlaying?.title)
    }
}
