package io.github.lantevik.carptocar.airplay

/** Plain `(ByteArray) -> Boolean` function reference to [AirPlayClient.sendIap]. */
internal class SendIapFunction(private val receiver: AirPlayClient) : (ByteArray) -> Boolean {
    /**
     * Passes sendIap's Boolean result through unchanged to the caller.
     */
    override fun invoke(bytes: ByteArray): Boolean = receiver.sendIap(bytes)
}
