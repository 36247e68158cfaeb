package io.github.lantevik.carptocar.airplay

import kotlin.text.Charsets

/** AirPlay stream-key derivation. */
object AirPlayStreamKeys {

    /** 16 zero bytes. */
    val ZERO_SESSION_KEY = ByteArray(16)

    /**
     * Derive a stream key with HKDF-SHA512 from [sharedSecret], salted with the connection id.
     */
    fun chachaStreamKey(sharedSecret: ByteArray, connectionId: Long): ByteArray =
        AirPlayCrypto.hkdfSha512(
            sharedSecret,
            "DataStream-Salt${connectionId}".toByteArray(Charsets.US_ASCII),
            "DataStream-Output-Encryption-Key".toByteArray(Charsets.US_ASCII),
        )

    /** First 16 bytes of SHA-512 over the prefix, the decimal connection id and the session key. */
    private fun aesStreamKeysDigest(connectionId: Long, sessionKey: ByteArray, keyPrefix: String) =
        AirPlayCrypto.sha512(keyPrefix.toByteArray(Charsets.US_ASCII),
            connectionId.toString().toByteArray(Charsets.US_ASCII), sessionKey).copyOf(16)

    /** Stream key and IV, each derived from [sessionKey] and [connectionId] with its own prefix. */
    fun aesStreamKeys(sessionKey: ByteArray, connectionId: Long): Pair<ByteArray, ByteArray> =
        aesStreamKeysDigest(connectionId, sessionKey, "AirPlayStreamKey") to
            aesStreamKeysDigest(connectionId, sessionKey, "AirPlayStreamIV")
}
