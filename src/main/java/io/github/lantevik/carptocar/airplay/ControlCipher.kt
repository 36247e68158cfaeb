/*
 * Seals and opens a length-prefixed frame stream with ChaCha20-Poly1305 through AirPlayCrypto,
 * using a separate key and nonce counter for each direction. Each frame's nonce is derived from
 * its direction's counter, and each counter goes up once per frame. Both ends must therefore
 * handle the same frames in the same order.
 */
package io.github.lantevik.carptocar.airplay

import org.bouncycastle.crypto.InvalidCipherTextException

/**
 * 2+16 帧加解密器。
 *
 * **两向各一把独立密钥，各自独立 nonce 计数（0 起）。** 帧格式：
 *   [elen:u16 LE][ciphertext + 16 字节 tag]
 * 其中 ciphertext = ChaCha20-Poly1305(明文)，AAD = elen 这 2 字节本身。
 * 明文大于 [MAX_PAYLOAD] 时自动拆成多个连续帧——nonce 计数在帧间接续。
 *
 * 解密用缓冲版：[decrypt] 吃进任意截断的字节，返回这次凑齐的整帧明文 + 还没吃全的
 * 余量——不必自己管粘包。
 */
class ControlCipher(
    private val readKey: ByteArray,
    private val writeKey: ByteArray,
) {
    /**
     * readCounter is advanced only after `chachaOpen` returns. If a frame fails to open, the call
     * throws and the plaintext of frames already opened in this call is not returned.
     */
    private var readCounter = 0L
    private var writeCounter = 0L

    class Decrypted(val data: ByteArray, val rest: ByteArray)

    /** 把 [buffer] 里凑齐的整帧解开；半帧原样留在 [Decrypted.rest] 等下一包。 */
    @Throws(InvalidCipherTextException::class)
    fun decrypt(buffer: ByteArray): Decrypted {
        val out = ArrayList<ByteArray>()
        var pos = 0
        while (buffer.size - pos >= HEADER_SIZE) {
            val elen = readU16Le(buffer, pos)
            // For example, elen=100 at pos 0 gives frameEnd = 0+2+100+16 = 118.
            val frameEnd = pos + HEADER_SIZE + elen + TAG_SIZE
            if (buffer.size < frameEnd) break // 半帧，等下一包
            val aad = buffer.copyOfRange(pos, pos + HEADER_SIZE)
            val ct = buffer.copyOfRange(pos + HEADER_SIZE, frameEnd)
            out.add(AirPlayCrypto.chachaOpen(readKey, AirPlayCrypto.nonce64(readCounter), ct, aad))
            readCounter++
            pos = frameEnd
        }
        val data = if (out.isEmpty()) ByteArray(0) else out.reduce { a, b -> a + b }
        /**
         * The caller must prepend `rest` to the next bytes it receives.
         */
        return Decrypted(data, buffer.copyOfRange(pos, buffer.size))
    }

    /** 把明文切帧、逐帧加密，返回要直接写上 socket 的整段字节；空明文也发一个空帧。 */
    fun encrypt(plaintext: ByteArray): ByteArray {
        val frames = ArrayList<ByteArray>()
        var offset = 0
        do {
            // For example, 3000 bytes split into frames of 1422, 1422 and 156 bytes, and
            // writeCounter goes up by 3. Empty input still runs the loop once and emits an 18-byte
            // frame.
            val n = minOf(MAX_PAYLOAD, plaintext.size - offset)
            val chunk = plaintext.copyOfRange(offset, offset + n)
            val aad = byteArrayOf((n and 0xFF).toByte(), ((n ushr 8) and 0xFF).toByte())
            val ct = AirPlayCrypto.chachaSeal(writeKey, AirPlayCrypto.nonce64(writeCounter), chunk, aad)
            frames.add(aad) // 帧头（2）
            frames.add(ct) // 密文+tag（n+16）
            writeCounter++
            offset += n
        } while (offset < plaintext.size)
        // The do-while adds at least one frame, so the list is never empty when reduced.
        return frames.reduce { a, b -> a + b }
    }

    // 读小端 u16。
    private fun readU16Le(b: ByteArray, at: Int): Int =
        (b[at].toInt() and 0xFF) or ((b[at + 1].toInt() and 0xFF) shl 8)

    private companion object {
        // 控制帧头是 2 字节小端明文长度；加解密 AAD 都是这 2 字节本身。
        const val HEADER_SIZE = 2
        // ChaCha20-Poly1305 tag 固定 16 字节。
        const val TAG_SIZE = 16
        // 单帧明文上限。
        const val MAX_PAYLOAD = 1422
    }
}
