package io.github.lantevik.carptocar.airplay

import org.bouncycastle.crypto.InvalidCipherTextException
import org.bouncycastle.crypto.agreement.X25519Agreement
import org.bouncycastle.crypto.digests.SHA512Digest
import org.bouncycastle.crypto.engines.AESEngine
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.modes.ChaCha20Poly1305
import org.bouncycastle.crypto.modes.SICBlockCipher
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.crypto.params.ParametersWithIV
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import java.security.SecureRandom

/** 配对与加密通道用到的密码学原语（BouncyCastle）。 */
object AirPlayCrypto {

    private val random = SecureRandom()

    /** 一对 32 字节密钥。 */
    class KeyPair(val publicKey: ByteArray, val privateKey: ByteArray)

    /** SHA-512(parts[0] || parts[1] || ...)。 */
    fun sha512(vararg parts: ByteArray): ByteArray {
        val d = SHA512Digest()
        for (p in parts) d.update(p, 0, p.size)
        return ByteArray(d.digestSize).also { d.doFinal(it, 0) }
    }

    /** HKDF-SHA512，输出 32 字节。 */
    fun hkdfSha512(ikm: ByteArray, salt: ByteArray, info: ByteArray): ByteArray {
        val gen = HKDFBytesGenerator(SHA512Digest())
        gen.init(HKDFParameters(ikm, salt, info))
        return ByteArray(32).also { gen.generateBytes(it, 0, it.size) }
    }

    /** 用 32 字节 ed25519 私钥（种子）签名，返回 64 字节签名。 */
    fun ed25519Sign(privateKey: ByteArray, message: ByteArray): ByteArray {
        val signer = Ed25519Signer()
        signer.init(true, Ed25519PrivateKeyParameters(privateKey, 0))
        signer.update(message, 0, message.size)
        return signer.generateSignature()
    }

    fun ed25519Verify(publicKey: ByteArray, message: ByteArray, signature: ByteArray): Boolean {
        val verifier = Ed25519Signer()
        verifier.init(false, Ed25519PublicKeyParameters(publicKey, 0))
        verifier.update(message, 0, message.size)
        return verifier.verifySignature(signature)
    }

    /** 生成一对临时 X25519 密钥。 */
    fun x25519Generate(): KeyPair {
        val priv = X25519PrivateKeyParameters(random)
        return KeyPair(priv.generatePublicKey().encoded, priv.encoded)
    }

    /** X25519 共享密钥（32 字节）。 */
    fun x25519Shared(privateKey: ByteArray, peerPublicKey: ByteArray): ByteArray {
        val agreement = X25519Agreement()
        agreement.init(X25519PrivateKeyParameters(privateKey, 0))
        return ByteArray(agreement.agreementSize).also {
            agreement.calculateAgreement(X25519PublicKeyParameters(peerPublicKey, 0), it, 0)
        }
    }

    /** ChaCha20-Poly1305 加密，返回 密文 || 16 字节 tag。 */
    fun chachaSeal(key: ByteArray, nonce: ByteArray, data: ByteArray, aad: ByteArray = ByteArray(0)): ByteArray =
        chacha(true, key, nonce, data, aad)

    /** ChaCha20-Poly1305 解密 密文 || tag；tag 不符抛 [InvalidCipherTextException]。 */
    @Throws(InvalidCipherTextException::class)
    fun chachaOpen(key: ByteArray, nonce: ByteArray, data: ByteArray, aad: ByteArray = ByteArray(0)): ByteArray =
        chacha(false, key, nonce, data, aad)

    private fun chacha(encrypt: Boolean, key: ByteArray, nonce: ByteArray, data: ByteArray, aad: ByteArray): ByteArray {
        val c = ChaCha20Poly1305()
        c.init(encrypt, AEADParameters(KeyParameter(key), 128, nonce, aad))
        val out = ByteArray(c.getOutputSize(data.size))
        val n = c.processBytes(data, 0, data.size, out, 0)
        c.doFinal(out, n)
        return out
    }

    /** 12 字节 nonce：4 个零字节 + 8 字节 ASCII 标签（如 "PS-Msg05"）。 */
    fun nonceLabel(label: String): ByteArray =
        ByteArray(4) + label.toByteArray(Charsets.US_ASCII)

    /** 12 字节 nonce：4 个零字节 + 8 字节小端计数。 */
    fun nonce64(counter: Long): ByteArray {
        val n = ByteArray(12)
        for (i in 0 until 8) n[4 + i] = (counter ushr (8 * i)).toByte()
        return n
    }

    /** AES-128-CTR 连续密钥流：跨多次调用接续，不按帧重置。 */
    class Aes128CtrStream(key: ByteArray, iv: ByteArray) {
        private val ctr = SICBlockCipher.newInstance(AESEngine.newInstance()).apply {
            init(true, ParametersWithIV(KeyParameter(key), iv))
        }

        /** 原地异或密钥流。 */
        fun applyKeystream(data: ByteArray) {
            ctr.processBytes(data, 0, data.size, data, 0)
        }
    }
}
