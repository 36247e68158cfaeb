package io.github.lantevik.carptocar

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.graphics.SurfaceTexture
import android.media.AudioManager
import android.media.MediaCodec
import android.media.MediaFormat
import android.media.audiopolicy.AudioPolicy
import android.media.projection.IMediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Binder
import android.os.Bundle
import android.os.Looper
import android.view.Surface
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAudioManager
import org.robolectric.shadows.ShadowMediaCodec
import java.lang.reflect.Proxy
import java.time.Duration

/**
 * Android's part for the app under Robolectric: a service the app starts is created and given its
 * start command, one it stops is destroyed, and the main looper runs in step with real time.
 * The screen-capture request of [activity] is answered as the user's "start now" does, with a grant
 * that MediaProjectionManager turns into a MediaProjection; the AAC encoder takes whole frames.
 */
class AndroidHost(private val activity: Activity? = null) {
    private val app = RuntimeEnvironment.getApplication()
    private val services = HashMap<String, ServiceController<out Service>>()

    init {
        // AacLcEncoder asks for KEY_MAX_INPUT_SIZE = 1024 stereo 16-bit frames; Robolectric's default is 512 bytes.
        val frameBytes = 1024 * 2 * 2
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC,
            ShadowMediaCodec.CodecConfig(frameBytes, frameBytes) { input, output -> output.put(input) })
    }

    fun isRunning(service: Class<out Service>): Boolean = services.containsKey(service.name)

    /** Runs the system's pending work, then lets [ms] of real and looper time pass. */
    fun step(ms: Long = 50) {
        val shadow = shadowOf(app)
        while (true) {
            val intent = shadow.nextStartedService ?: break
            val name = intent.component!!.className
            val controller = services.getOrPut(name) {
                Robolectric.buildService(Class.forName(name).asSubclass(Service::class.java), intent).create()
            }
            controller.withIntent(intent).startCommand(0, 1)
        }
        while (true) {
            val intent = shadow.nextStoppedService ?: break
            services.remove(intent.component!!.className)?.destroy()
        }
        activity?.let { answerScreenCapture(it) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        Thread.sleep(ms)
    }

    /** Steps until [done] holds or [timeoutMs] passes; returns [done]'s last answer. */
    fun runUntil(timeoutMs: Long, done: () -> Boolean): Boolean {
        val until = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < until) {
            if (done()) return true
            step()
        }
        return done()
    }

    private fun answerScreenCapture(activity: Activity) {
        val shadow = shadowOf(activity)
        val request = shadow.peekNextStartedActivityForResult() ?: return
        val capture = app.getSystemService(MediaProjectionManager::class.java)!!.createScreenCaptureIntent()
        if (request.intent.component != capture.component) return
        shadow.nextStartedActivityForResult
        val token = Binder()
        // A screen-capture grant projects audio and video, not secure video.
        val projection = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IMediaProjection::class.java)) { _, method, _ ->
            when (method.name) {
                "asBinder" -> token
                "canProjectAudio", "canProjectVideo", "isValid" -> true
                "canProjectSecureVideo" -> false
                else -> null
            }
        } as IMediaProjection
        token.attachInterface(projection, IMediaProjection::class.java.name)
        val grant = Intent().putExtras(Bundle().apply { putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token) })
        shadow.receiveResult(request.intent, Activity.RESULT_OK, grant)
    }
}

/** The system's audio service registers a playback-capture policy, so AudioRecord.Builder can build its sink. */
@Implements(AudioManager::class)
class PlaybackCapturePolicy : ShadowAudioManager() {
    companion object {
        @JvmStatic
        @Implementation
        fun registerAudioPolicyStatic(policy: AudioPolicy): Int {
            policy.setRegistration("robolectric-capture")
            return 0
        }
    }
}

/**
 * An encoder hands out its input surface as Android's does; Robolectric's MediaCodec returns none.
 * Its codec still encodes only queued input buffers, so nothing drawn on the surface comes out.
 */
@Implements(MediaCodec::class)
class EncoderInputSurface : ShadowMediaCodec() {
    @Implementation
    protected fun createInputSurface(): Surface = Surface(SurfaceTexture(0))
}
