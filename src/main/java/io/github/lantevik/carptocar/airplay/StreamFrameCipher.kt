package io.github.lantevik.carptocar.airplay

/**
 * 一路流的逐帧加密参数。
 */
sealed class StreamFrameCipher {
    /** AES-CTR 模式：[key] 为密钥，[iv] 为初始向量。 */
    class AesCtr(val key: ByteArray, val iv: ByteArray) : StreamFrameCipher()
    /** ChaCha 模式：[key] 为密钥。 */
    class ChaCha(val key: ByteArray) : StreamFrameCipher()
}
