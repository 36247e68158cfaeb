/*
 * Drives MainActivity under Robolectric against the loopback car and CarLife engine classes from
 * stubs. Each test launches through launch(), which records the controller so endSession can tear
 * it down. The two session tests go through connect(), which grants permissions, enables
 * Bluetooth, starts the car's AirPlay and hotspot side, presses connect and has the car dial the
 * phone's iAP2 UUID. AndroidHost then starts and stops services and advances the main looper while
 * runUntil polls for each expected state. SessionController keeps its state across tests, so every
 * test ends with a disconnect.
 */
package io.github.lantevik.carptocar

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.hardware.display.DisplayManager
import android.media.AudioManager
import android.provider.MediaStore
import android.view.KeyEvent
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import io.github.lantevik.carptocar.bt.Iap2BluetoothServer
import io.github.lantevik.carptocar.input.TouchRouter
import io.github.lantevik.carptocar.launcher.VirtualLauncher
import io.github.lantevik.carptocar.launcher.settings.AutoConnectPrefs
import io.github.lantevik.carptocar.launcher.settings.DisplayPrefs
import io.github.lantevik.carptocar.service.CarPlayService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stubs.CarAirPlayStandIn
import stubs.CarHotspotStandIn
import stubs.CarIap2StandIn
import stubs.CarLifeEngineStandIn
import stubs.CarSideBluetoothAdapter

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CarSideBluetoothAdapter::class, PlaybackCapturePolicy::class])
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val launched = ArrayList<ActivityController<MainActivity>>()

    @Before
    fun acceptDisclaimerWithoutAutoConnect() {
        // Marks the disclaimer accepted and turns auto-connect off, so a plain launch shows the
        // main screen and starts no session by itself; approachExtraStartsConnection relies on
        // that.
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("disclaimer_accepted", true).commit()
        AutoConnectPrefs.setEnabled(app, false)
    }

    @After
    fun endSession() {
        // Each activity goes through pause, stop and destroy before the session is dropped, so no
        // screen or session state leaks into the next test.
        launched.forEach { it.pause().stop().destroy() }
        SessionController.disconnect(app)
    }

    @Test
    fun connectingReachesStreamingTakesTheCarsTouchAndKeysSendsSoundAndDisconnectEndsIt() {
        CarLifeEngineStandIn(log = {}).start().use { engine ->
            connect { a, host, airplay ->
                val streaming = host.runUntil(90_000) { SessionController.isStreaming() && airplay.videoFrames.get() > 0 }
                assertTrue(SessionController.logText(), streaming)
                assertTrue(engine.framesSent > 0)
                // the car's tap on the picture reaches the CarLife engine, its play/pause key the phone's media
                assertTrue(SessionController.logText(), host.runUntil(20_000) { engine.touches.size >= 2 })
                val audio = shadowOf(app.getSystemService(AudioManager::class.java))
                // Robolectric's AudioManager shadow records dispatched media keys, so the car's
                // key shows up as a KEYCODE_MEDIA_PLAY_PAUSE event.
                assertTrue(host.runUntil(5_000) { audio.dispatchedMediaKeyEvents.any { it.keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE } })
                // sound on: the user turns the switch on and grants screen capture; the car decrypts the audio
                a.findViewById<SwitchCompat>(R.id.soundSwitch)!!.performClick()
                assertTrue(host.runUntil(20_000) { airplay.audioDecrypted.get() > 0 })
                val grantNote = a.findViewById<TextView>(R.id.grantNote)!!
                // After AndroidHost answers the capture request, the grant note must show the
                // held-grant text within 2 s.
                assertTrue(host.runUntil(2_000) { grantNote.text.toString() == "投屏授权：已持有" })

                a.findViewById<Button>(R.id.disconnectButton)!!.performClick()
                // isRunning turns false only once a step has seen the stop request and destroyed
                // the service.
                assertTrue(host.runUntil(10_000) { !SessionController.isStreaming() && !host.isRunning(CarPlayService::class.java) })
            }
        }
    }

    /**
     * EncoderInputSurface gives the encoder a Surface for the virtual displays to feed.
     */
    @Test
    @Config(shadows = [EncoderInputSurface::class])
    fun withoutCarLifeTheCarGetsTheOwnScreenFromVirtualDisplaysAndDisconnectReleasesThem() {
        connect(carLife = false) { a, host, airplay ->
            assertTrue(host.runUntil(90_000) { SessionController.isStreaming() && VirtualLauncher.gridDisplayId >= 0 })
            assertNotNull(SessionController.currentHiddenSource)
            // dock, app, hi-res app (which takes the grid) and map displays feed the encoder's surface
            val dm = app.getSystemService(DisplayManager::class.java)!!
            // Only displays whose names start with CarPlay are compared, so other displays in the
            // manager don't affect the set.
            val ids = dm.displays.filter { it.name.startsWith("CarPlay") }.associate { it.name to it.displayId }
            assertEquals(setOf("CarPlayDock", "CarPlayApp", "CarPlayAppHi", "CarPlayMap"), ids.keys)
            assertEquals(VirtualLauncher.appDisplayId, ids["CarPlayApp"])
            assertEquals(VirtualLauncher.gridDisplayId, ids["CarPlayAppHi"])
            // Robolectric's codec encodes only queued input buffers, never what is drawn on its surface:
            // no VideoConfig or frame reaches the car, only the drain loop's keep-alives.
            val keepAlives = airplay.screenKeepAlives.get()
            assertTrue(host.runUntil(5_000) { airplay.screenKeepAlives.get() > keepAlives })
            // Both values are counts, so their sum is 0 only when neither a config nor a frame
            // arrived.
            assertEquals(0, airplay.videoConfigBytes + airplay.videoFrames.get())

            a.findViewById<Button>(R.id.disconnectButton)!!.performClick()
            assertTrue(host.runUntil(10_000) { !SessionController.isStreaming() && !host.isRunning(CarPlayService::class.java) })
            assertNull(SessionController.currentHiddenSource)
            assertEquals(-1, VirtualLauncher.appDisplayId)
            assertTrue(dm.displays.none { it.name.startsWith("CarPlay") })
        }
    }

    /**
     * drag replays a user's touch on each bar after its progress is set. Step 4 of the scale bar
     * must save and show 50 %, and step 3 of the throttle bar must save and show 24 ms, which
     * TouchRouter must also hold at once.
     */
    @Test
    fun scaleAndThrottleBarsSaveAndApply() {
        val a = launch().get()
        val scale = a.findViewById<SeekBar>(R.id.scaleSeek)!!
        scale.progress = 4
        drag(scale, 4)
        assertEquals(50, DisplayPrefs.scalePercent(app))
        assertEquals("50%", a.findViewById<TextView>(R.id.scaleValue)!!.text.toString())

        val throttle = a.findViewById<SeekBar>(R.id.throttleSeek)!!
        throttle.progress = 3
        drag(throttle, 3)
        assertEquals(24, DisplayPrefs.moveThrottleMs(app))
        assertEquals(24L, TouchRouter.moveThrottleMs)
        assertEquals("24 ms", a.findViewById<TextView>(R.id.throttleValue)!!.text.toString())
    }

    @Test
    fun approachExtraStartsConnection() {
        val controller = launch()
        // A plain launch starts no service and wants no session, so anything seen after newIntent
        // comes from the extra.
        assertNull(shadowOf(app).peekNextStartedService())
        assertFalse(SessionController.sessionWanted)

        // Delivering EXTRA_CAR_APPROACH to the running activity through newIntent must mark the
        // session wanted and start CarPlayService.
        controller.newIntent(Intent(app, MainActivity::class.java).putExtra(EXTRA_CAR_APPROACH, true))
        assertTrue(SessionController.sessionWanted)
        assertEquals(CarPlayService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun exportButtonWritesTheLogToDownloads() {
        val a = launch().get()
        SessionController.appendLog("export-marker")
        a.findViewById<Button>(R.id.exportLog)!!.performClick()
        // An AndroidHost without an activity only steps services and the looper, which lets the
        // export's toast appear in real time.
        val host = AndroidHost()
        assertTrue(host.runUntil(10_000) { ShadowToast.getTextOfLatestToast()?.startsWith("日志已导出") == true })
        val downloads = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        // The last row the Downloads query returns is read back; its text must contain the marker
        // appended before the click.
        val uri = app.contentResolver.query(downloads, arrayOf(MediaStore.Downloads._ID), null, null, null)!!
            .use { c -> assertTrue(c.moveToLast()); ContentUris.withAppendedId(downloads, c.getLong(0)) }
        val text = app.contentResolver.openInputStream(uri)!!.use { it.readBytes().toString(Charsets.UTF_8) }
        assertTrue(text, text.contains("export-marker"))
    }

    /** The user (with CarLife switched off unless [carLife]) presses connect and the stand-in car dials the phone. */
    private fun connect(carLife: Boolean = true, body: (MainActivity, AndroidHost, CarAirPlayStandIn) -> Unit) {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.NEARBY_WIFI_DEVICES, Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECORD_AUDIO)
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        // use closes the car's AirPlay side whether body returns or throws.
        CarAirPlayStandIn(log = {}).start().use { airplay ->
            val hotspot = CarHotspotStandIn(app, "StandIn-Car", "standin-psk").start()
            val a = launch().get()
            // One click on the CarLife switch gives a session without the engine.
            if (!carLife) a.findViewById<SwitchCompat>(R.id.carLifeSwitch)!!.performClick()
            // Connect is pressed before the car dials. The car then dials the phone's iAP2 UUID
            // from a fixed Bluetooth address and passes along the AirPlay host and port.
            a.findViewById<Button>(R.id.connectButton)!!.performClick()
            CarIap2StandIn("StandIn-Car", "standin-psk", airplay.host, airplay.port)
                .dialPhone(adapter.getRemoteDevice("00:11:22:33:44:55"), Iap2BluetoothServer.IPHONE_IAP2_UUID)
            // This host is given the activity, so each step answers a pending screen-capture
            // request.
            body(a, AndroidHost(a), airplay)
            hotspot.stop()
        }
    }

    private fun launch(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java).setup().also { launched += it }

    /**
     * Calls the bar's listener as a touch drag would: start tracking, a fromUser progress change,
     * then stop tracking.
     */
    private fun drag(bar: SeekBar, progress: Int) {
        val l = shadowOf(bar).onSeekBarChangeListener
        l.onStartTrackingTouch(bar)
        l.onProgressChanged(bar, progress, true)
        l.onStopTrackingTouch(bar)
    }
}
