package io.github.lantevik.carptocar.airplay

import java.math.BigInteger
import java.security.SecureRandom

/**
 * SRP-6a 用户端（RFC 5054 3072-bit 素数，g = 5，SHA-512），用于 HomeKit PIN 配对。
 *
 * 协议要点：
 * - k = SHA-512(pad(N) || pad(g))，u = SHA-512(A || pad(B))（A 本身已 pad）
 * - x = SHA-512(salt || SHA-512(I || ":" || password))
 * - S = (B - k·g^x)^(a + u·x) mod N，session key K = SHA-512(S)
 * - proof M1 = SHA-512( SHA-512(N) xor SHA-512(g) || SHA-512(I) || salt || A || pad(B) || K )
 * - 对方证明 M2 = SHA-512( A || M1 || K )
 * 其中 pad 为左补零到 384 字节（模长）。
 */
object Srp6aClient {

    /** RFC 5054 附录 A 的 3072-bit 素数 N（十六进制）。 */
    private const val N_HEX =
        "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74" +
        "020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F1437" +
        "4FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED" +
        "EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF05" +
        "98DA48361C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB" +
        "9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3B" +
        "E39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF695581718" +
        "3995497CEA956AE515D2261898FA051015728E5A8AAAC42DAD33170D04507A33" +
        "A85521ABDF1CBA64ECFB850458DBEF0A8AEA71575D060C7DB3970F85A6E1E4C7" +
        "ABF5AE8CDB0933D71E8C94E04A25619DCEE3D2261AD2EE6BF12FFA06D98A0864" +
        "D87602733EC86A64521F2B18177B200CBBE117577A615D6C770988C0BAD946E2" +
        "08E24FA074E5AB3143DB5BFCE0FD108E4B82D120A93AD2CAFFFFFFFFFFFFFFFF"

    internal val n = BigInteger(N_HEX, 16)
    internal val g: BigInteger = BigInteger.valueOf(5)

    /** k = SHA-512(pad(N) || pad(g))。 */
    internal val k: BigInteger =
        toBigInt(AirPlayCrypto.sha512(pad(n), pad(g)))

    /** HAP 的固定用户名。 */
    const val USERNAME = "Pair-Setup"

    /** 固定配对码。 */
    const val SETUP_CODE = "3939"

    private val random = SecureRandom()
    private val COLON = byteArrayOf(':'.code.toByte())

    internal fun modulus(): BigInteger = n
    internal fun generator(): BigInteger = g
    internal fun multiplier(): BigInteger = k

    /**
     * 由对方的 salt 和公钥 B 开启一轮会话，生成自己的公钥 A。
     * session 之后用于求证明 M1、校验 M2、取会话密钥。
     */
    fun start(salt: ByteArray, publicKeyB: ByteArray): Session {
        val buf = ByteArray(32)
        random.nextBytes(buf)
        // The 32 random bytes are read as unsigned, so a is in [0, 2^256).
        val privateKey = toBigInt(buf)                   // 256-bit 随机私钥 a
        // A is sent padded to 384 bytes, and u and M1 hash that padded form.
        val publicKeyA = g.modPow(privateKey, n)          // A = g^a % N
        return Session(
            publicKeyA = pad(publicKeyA),
            a = privateKey,
            b = publicKeyB,
            salt = salt,
            identifier = USERNAME.toByteArray(Charsets.UTF_8)
        )
    }

    class Session(
        val publicKeyA: ByteArray,
        private val a: BigInteger,
        private val b: ByteArray,
        private val salt: ByteArray,
        private val identifier: ByteArray
    ) {
        /** 完成证明阶段后填入，配对逐帧加密的密钥来源。 */
        var sessionKey: ByteArray? = null
            /**
             * Set only by clientProof, so it stays null until a proof has been computed.
             */
            private set

        /**
         * 计算自己的证明 M1。B mod N = 0 或 (B - k·g^x) mod N = 0 时返回 null（协议错误）。
         * 调用后 [sessionKey] 才有值。
         */
        fun clientProof(): ByteArray? {
            val serverPub = toBigInt(b)
            // A B that is a multiple of N is rejected before any other work.
            if (serverPub.mod(n).signum() == 0) return null

            // publicKeyA is already 384 bytes; B is padded here the same way.
            val u = toBigInt(
                AirPlayCrypto.sha512(publicKeyA, pad(serverPub))
            )

            val x = toBigInt(
                AirPlayCrypto.sha512(
                    salt, AirPlayCrypto.sha512(identifier, COLON, SETUP_CODE.toByteArray(Charsets.UTF_8))
                )
            )
            val gx = g.modPow(x, n)                       // g^x % N
            val diff = serverPub.subtract(k.multiply(gx))  // B - k·g^x
                .mod(n)
            // A zero base would make S zero whatever the password, so the round is refused.
            if (diff.signum() == 0) return null            // 基为零

            // The exponent a + u·x is not reduced; modPow accepts any non-negative exponent.
            val s = diff.modPow(a.add(u.multiply(x)), n)   // (B - k·g^x)^(a + u·x) % N
            // S is hashed in minimal unsigned form, not padded, so K's input length shrinks when S
            // has leading zero bytes.
            val key = AirPlayCrypto.sha512(toBytes(s))
            sessionKey = key

            // N and g are hashed unpadded here, unlike k, which hashes pad(N) and pad(g).
            val nHash = AirPlayCrypto.sha512(toBytes(n))
            val gHash = AirPlayCrypto.sha512(toBytes(g))
            val hxor = ByteArray(nHash.size) { (nHash[it].toInt() xor gHash[it].toInt()).toByte() }

            return AirPlayCrypto.sha512(
                hxor,
                AirPlayCrypto.sha512(identifier),
                salt,
                publicKeyA,
                pad(serverPub),
                key
            )
        }

        /** 校验对方证明 M2 = SHA-512(A || M1 || K)。 */
        fun serverProofValid(serverProof: ByteArray): Boolean {
            // Each call recomputes M1 and overwrites sessionKey; if the proof cannot be computed,
            // the result is false.
            val m1 = clientProof() ?: return false
            val key = sessionKey ?: return false
            return AirPlayCrypto.sha512(publicKeyA, m1, key).contentEquals(serverProof)
        }
    }

    // 无符号大端字节：去掉符号位带来的前导零。
    internal fun toBytes(value: BigInteger): ByteArray {
        if (value.signum() == 0) return byteArrayOf(0)
        val b = value.toByteArray()
        // BigInteger adds a sign byte when the top bit is set, e.g. 255 becomes 00 FF; it is
        // dropped here to give FF.
        return if (b.size > 1 && b[0].toInt() == 0) b.copyOfRange(1, b.size) else b
    }
    internal fun toBigInt(bytes: ByteArray) = BigInteger(1, bytes)
    internal fun pad(value: BigInteger): ByteArray {
        val bytes = toBytes(value)
        // Values already 384 bytes or longer are returned unchanged; g = 5 becomes 383 zero bytes
        // followed by 05.
        return if (bytes.size >= 384) bytes else ByteArray(384).also {
            bytes.copyInto(it, 384 - bytes.size)
        }
    }
}
