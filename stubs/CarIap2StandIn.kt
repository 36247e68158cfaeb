// A stand-in for the car head unit's Bluetooth iAP2 side, for tests and the start command: it dials
// the phone's listening iAP2 service or answers the phone's dial over Robolectric's Bluetooth
// shadows, runs the iAP2 link layer with the app's own link and CSM classes, and answers the control
// session as a car does (identification, MFi signature over the phone's challenge, 0x4301 with the
// Wi-Fi endpoint it was given once the phone declares CarPlay available). Loopback only.
package stubs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothServerSocket
import android.bluetooth.BluetoothSocket
import io.github.lantevik.carptocar.iap2.Iap2Csm
import io.github.lantevik.carptocar.iap2.Iap2MessageIds
import io.github.lantevik.carptocar.iap2.Iap2SenderSession
import io.github.lantevik.carptocar.iap2.asString
import io.github.lantevik.carptocar.transport.DuplexStream
import io.github.lantevik.carptocar.transport.Iap2LinkChannel
import io.github.lantevik.carptocar.transport.StreamDuplexStream
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowBluetoothServerSocket
import org.robolectric.shadows.ShadowBluetoothSocket
import org.robolectric.util.ReflectionHelpers

class CarIap2StandIn(
    private val ssid: String,
    private val passphrase: String,
    private val address: String,
    private val port: Int,
    private val name: String = "Loopback Head Unit",
    /** false: the car never sends 0x4301. */
    private val sendsStartSession: Boolean = true,
    /** true: an older car that declares 0x5703 and answers the phone's 0x5702 request with its hotspot on 0x5703. */
    private val legacyWifi: Boolean = false,
) {
    /** Message ids the phone sent, in order. */
    val received = CopyOnWriteArrayList<Int>()
    /** Titles of the phone's 0x5001 now-playing updates. */
    val nowPlayingTitles = CopyOnWriteArrayList<String>()

    @Volatile private var link: Iap2LinkChannel? = null
    private val keys = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()

    /** Runs the car's side over [stream] on its own thread. */
    fun attach(stream: DuplexStream): Thread = thread(isDaemon = true, name = "car-iap2") { serve(stream) }

    /** Connects as [car] to the phone's iAP2 service listening on [uuid]. */
    fun dialPhone(car: BluetoothDevice, uuid: UUID, timeoutMillis: Long = 5000): Thread {
        val until = System.currentTimeMillis() + timeoutMillis
        var server = CarSideBluetoothAdapter.listening[uuid]
        while (server == null && System.currentTimeMillis() < until) {
            Thread.sleep(20)
            server = CarSideBluetoothAdapter.listening[uuid]
        }
        checkNotNull(server) { "phone is not listening on $uuid" }
        val socket = Shadow.extract<ShadowBluetoothServerSocket>(server).deviceConnected(car)
        return attach(streamOf(socket))
    }

    /** Answers the phone's dial to [car] on [uuid] (Robolectric hands every dial the same socket). */
    fun answerDial(car: BluetoothDevice, uuid: UUID): Thread {
        val socket = car.createRfcommSocketToServiceRecord(uuid)
        // A real RFCOMM socket knows its peer; the shadow's shared socket is made without one.
        ReflectionHelpers.setField(socket, "mDevice", car)
        return attach(streamOf(socket))
    }

    /** Drops the link, as a car does when it leaves. */
    fun close() {
        link?.close()
    }

    // The phone's writes land in the socket's output sink; what the car writes feeds its input.
    private fun streamOf(socket: BluetoothSocket): DuplexStream {
        val shadow = Shadow.extract<ShadowBluetoothSocket>(socket)
        return StreamDuplexStream(shadow.outputStreamSink, shadow.inputStreamFeeder)
    }

    private fun serve(stream: DuplexStream) {
        val channel = Iap2LinkChannel(stream, "car-iap2").also { link = it }
        val parser = Iap2Csm.Parser()
        while (true) {
            val bytes = channel.recvControl(200) ?: if (channel.isAlive) continue else return
            for (frame in parser.offer(bytes)) answer(channel, frame)
        }
    }

    private fun answer(channel: Iap2LinkChannel, frame: Iap2Csm.Frame) {
        received += frame.messageId
        val params = Iap2Csm.parseParams(frame.body)
        fun send(id: Int, body: ByteArray = ByteArray(0)) = channel.sendControl(Iap2Csm.encode(id, body))
        when (frame.messageId) {
            Iap2MessageIds.START_IDENTIFICATION -> send(Iap2MessageIds.IDENTIFICATION_INFORMATION, identification())
            Iap2MessageIds.MFI_REQUEST_CERTIFICATE ->
                send(Iap2MessageIds.MFI_CERTIFICATE, Iap2Csm.param(0, keys.public.encoded))
            Iap2MessageIds.MFI_REQUEST_CHALLENGE -> {
                val signer = Signature.getInstance("SHA256withECDSA").apply { initSign(keys.private) }
                signer.update(params.first { it.id == 0 }.value)
                send(Iap2MessageIds.MFI_RESPONSE, Iap2Csm.param(0, signer.sign()))
            }
            Iap2MessageIds.CARPLAY_AVAILABILITY -> if (sendsStartSession && declaresAvailable(params)) {
                send(Iap2MessageIds.CARPLAY_START_SESSION, startSession())
                send(Iap2MessageIds.START_NOW_PLAYING_UPDATES)
            }
            Iap2MessageIds.REQUEST_ACCESSORY_WIFI_CONFIGURATION -> if (legacyWifi) {
                send(
                    Iap2MessageIds.ACCESSORY_WIFI_CONFIGURATION,
                    Iap2Csm.string(Iap2SenderSession.WIFI_SSID, ssid) +
                        Iap2Csm.string(Iap2SenderSession.WIFI_PASSPHRASE, passphrase) +
                        Iap2Csm.u8(Iap2SenderSession.WIFI_SECURITY, WPA2) + Iap2Csm.u8(Iap2SenderSession.WIFI_CHANNEL, CHANNEL),
                )
            }
            Iap2MessageIds.NOW_PLAYING_UPDATE -> {
                val mediaItem = params.firstOrNull { it.id == 0 }?.value ?: return
                Iap2Csm.parseParams(mediaItem).firstOrNull { it.id == 1 }?.asString()?.let { nowPlayingTitles += it }
            }
        }
    }

    // Availability is 1 in param 0, flat or inside the nested group 0.
    private fun declaresAvailable(params: List<Iap2Csm.Param>): Boolean {
        val first = params.firstOrNull { it.id == 0 }?.value ?: return false
        val flag = if (first.size == 1) first else Iap2Csm.parseParams(first).firstOrNull { it.id == 0 }?.value
        return flag?.firstOrNull() == 1.toByte()
    }

    private fun identification(): ByteArray {
        val sends = mutableListOf(0x1D01, 0xAA01, 0xAA03, 0x4301, 0x5000)
        val receives = mutableListOf(0x1D00, 0x1D02, 0xAA00, 0xAA02, 0xAA05, 0x4300, 0x4E09, 0x4E0E, 0x5001)
        if (legacyWifi) { sends += 0x5703; receives += 0x5702 }
        return Iap2Csm.string(Iap2SenderSession.ID_NAME, name) +
            Iap2Csm.string(Iap2SenderSession.ID_MODEL, "Stand-in") +
            Iap2Csm.string(Iap2SenderSession.ID_MANUFACTURER, "Loopback") +
            Iap2Csm.u16List(Iap2SenderSession.ID_SEND_LIST, sends.toIntArray()) +
            Iap2Csm.u16List(Iap2SenderSession.ID_RECEIVE_LIST, receives.toIntArray())
    }

    private fun startSession(): ByteArray =
        Iap2Csm.string(Iap2SenderSession.SS_IP_ADDRESS, address) +
            Iap2Csm.u16(Iap2SenderSession.SS_PORT, port) +
            Iap2Csm.string(Iap2SenderSession.SS_SSID, ssid) +
            Iap2Csm.string(Iap2SenderSession.SS_PASSPHRASE, passphrase) +
            Iap2Csm.u8(Iap2SenderSession.SS_CHANNEL, CHANNEL) +
            Iap2Csm.u8(Iap2SenderSession.SS_SECURITY, WPA2)

    private companion object {
        const val CHANNEL = 6
        const val WPA2 = 3
    }
}

/** Records the server sockets the phone listens on, so the stand-in car can connect to them. */
@Implements(BluetoothAdapter::class)
class CarSideBluetoothAdapter : ShadowBluetoothAdapter() {
    @Implementation
    override fun listenUsingRfcommWithServiceRecord(name: String?, uuid: UUID?): BluetoothServerSocket =
        super.listenUsingRfcommWithServiceRecord(name, uuid).also { listening[uuid!!] = it }

    companion object {
        val listening = ConcurrentHashMap<UUID, BluetoothServerSocket>()
    }
}
