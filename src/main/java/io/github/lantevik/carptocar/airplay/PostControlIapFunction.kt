package io.github.lantevik.carptocar.airplay

/** Plain `(ByteArray) -> Unit` function reference to [AirPlayClient.postControlIap]. */
internal class PostControlIapFunction(private val receiver: AirPlayClient) : (ByteArray) -> Unit {
    /**
     * Braces make this return Unit whatever postControlIap returns.
     */
    override fun invoke(bytes: ByteArray) { receiver.postControlIap(bytes) }
}
