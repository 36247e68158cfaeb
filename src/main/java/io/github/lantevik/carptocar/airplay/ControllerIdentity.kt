package io.github.lantevik.carptocar.airplay

/**
 * 发起端（controller）的长期身份：配对 ID 与密钥对。
 */
class ControllerIdentity(
    val pairingId: String,
    val privateKey: ByteArray,
    val publicKey: ByteArray,
)
