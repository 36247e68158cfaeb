package io.github.lantevik.carptocar

import android.app.Service
import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.os.Looper
import android.view.Surface
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaCodec
import java.time.Duration

/**
 * Android's part for the app under Robolectric: a service the app starts is created and given its
 * start command, one it stops is destroyed, and the main looper runs in step with real time.
 */
class AndroidHost {
    private val app = RuntimeEnvironment.getApplication()
    private val services = HashMap<String, ServiceController<out Service>>()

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
