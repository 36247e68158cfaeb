package io.github.lantevik.carptocar

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.Button
import androidx.appcompat.widget.SwitchCompat
import io.github.lantevik.carptocar.bt.Iap2BluetoothServer
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.CarAirPlayStandIn
import stubs.CarHotspotStandIn
import stubs.CarIap2StandIn
import stubs.CarLifeEngineStandIn
import stubs.CarSideBluetoothAdapter
import java.io.File
import kotlin.system.exitProcess

/**
 * The start command (see README): runs the app under Robolectric, which hosts it here as Android would
 * on a phone, with the car (stubs/CarIap2StandIn, CarAirPlayStandIn, CarHotspotStandIn) and the CarLife engine
 * (stubs/CarLifeEngineStandIn) up on loopback. It opens MainActivity from the launcher, accepts the
 * first-launch disclaimer as the user would, lets the car come near and the app auto-connect, turns car
 * sound on once the picture shows (the host grants screen capture), runs for -Dstart.seconds (default 40)
 * in all, then prints SessionController's log and what the stand-ins received, and writes the main screen to target/start-main.png. It is a program, not a test: main() runs it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CarSideBluetoothAdapter::class, PlaybackCapturePolicy::class], qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val seconds = System.getProperty("start.seconds", "40").toLong()
        // The phone: Bluetooth on, and the permissions the user grants at the prompts.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.NEARBY_WIFI_DEVICES, Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECORD_AUDIO)
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)

        val engine = CarLifeEngineStandIn().start()
        val airplay = CarAirPlayStandIn().start()
        val hotspot = CarHotspotStandIn(app, SSID, PASSPHRASE).start()
        val car = CarIap2StandIn(SSID, PASSPHRASE, airplay.host, airplay.port)
        val tunnelCar = CarIap2StandIn(SSID, PASSPHRASE, airplay.host, airplay.port).also { airplay.tunnelIap2 = it }

        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val host = AndroidHost(activity)
        activity.findViewById<Button>(R.id.disclaimerAccept)?.takeIf { it.isShown }?.performClick()
        // The car comes near: it connects to the phone's iAP2 service.
        car.dialPhone(adapter.getRemoteDevice(CAR_ADDRESS), Iap2BluetoothServer.IPHONE_IAP2_UUID)
        val end = System.currentTimeMillis() + seconds * 1000
        // Once the picture is on the car, the user turns car sound on; the host answers the screen-capture request.
        if (host.runUntil(seconds * 1000) { SessionController.isStreaming() }) {
            activity.findViewById<SwitchCompat>(R.id.soundSwitch)!!.performClick()
        }
        host.runUntil(end - System.currentTimeMillis()) { false }

        val png = File("target/start-main.png")
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

        println("===== SessionController log =====")
        print(SessionController.logText())
        println("===== What the stand-ins received =====")
        println("car iAP2: message ids " + car.received.joinToString(" ") { "0x%04X".format(it) } +
            "; now playing " + car.nowPlayingTitles)
        println("car AirPlay: pair-setup steps ${airplay.pairSetupSteps}, pair-verify steps ${airplay.pairVerifySteps}, " +
            "SETUP ${airplay.setups}, RECORD ${airplay.records}, commands ${airplay.commands}, " +
            "video config ${airplay.videoConfigBytes} B, frames ${airplay.videoFrames} (bad ${airplay.videoBadFrames}), " +
            "keep-alives ${airplay.keepAlives}, iAP2 tunnel ${airplay.tunnelBytes} B (message ids " +
            tunnelCar.received.joinToString(" ") { "0x%04X".format(it) } + "; now playing ${tunnelCar.nowPlayingTitles}), " +
            "audio packets ${airplay.audioPackets} (${airplay.audioDecrypted} decrypted)")
        println("CarLife engine: size ${engine.encodeSize}, frames sent ${engine.framesSent}, PCM ${engine.pcmBytesSent} B, " +
            "touches ${engine.touches.size}")
        println("streaming=${SessionController.isStreaming()}; screen: ${png.absolutePath}")

        SessionController.disconnect(app)
        hotspot.stop()
        airplay.close()
        engine.close()
    }

    companion object {
        private const val SSID = "StandIn-Car"
        private const val PASSPHRASE = "standin-psk"
        private const val CAR_ADDRESS = "00:11:22:33:44:55"

        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore().run(StartApp::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
