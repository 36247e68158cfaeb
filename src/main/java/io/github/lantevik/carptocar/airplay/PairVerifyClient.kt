package io.github.lantevik.carptocar.airplay

import java.io.IOException

/**
 * HomeKit Pair-Verify in the controller role.
 *
 * When the receiver's static public key is known, the receiver signature in M2 is verified;
 * a mismatch ends the handshake as an authentication failure.
 *
 * Step 3 M3 request: state=3, encryptedData = encrypt({Identifier(our pairingID), Signature})
 * Step 2 M2 response: encryptedData → {Identifier(receiver pairingID), Signature}
 */
class PairVerifyClient(
    private val identity: ControllerIdentity,
    private val transport: TlvTransport,
    private val log: (String) -> Unit,
) {

    /** Keys derived after Pair-Verify completes. */
    class ControlKeys(
        val phoneWriteKey: ByteArray,
        val phoneReadKey: ByteArray,
        val sharedSecret: ByteArray,
    )

    /**
     * @param receiverStaticPublicKey The receiver's long-term ed25519 public key, or null to skip
     *   the identity check. When given, the M2 signature shows whether the peer holds the
     *   _private key matching this pk_, independent of the connect address. A mismatch is logged
     *   and throws [PairingRejectedException] (pair-verify, authentication) before M3.
     * @return the control channel keys derived after M4
     */
    fun run(receiverStaticPublicKey: ByteArray? = null): ControlKeys {
        val eph = AirPlayCrypto.x25519Generate()

        // --- M1 → M2: state=1, publicKey(our epk) ---
        val m2 = Tlv8.decode(
            transport.exchange(
                "/pair-verify",
                Tlv8.encode(
                    listOf(
                        Tlv8.Item(Tlv8.TYPE_STATE, byteArrayOf(1)),
                        Tlv8.Item(Tlv8.TYPE_PUBLIC_KEY, eph.publicKey),
                    ),
                ),
            ),
        )
        requireNoError(PairingStage.PAIR_VERIFY, m2)
        val atvPublicKey = m2[Tlv8.TYPE_PUBLIC_KEY] ?: throw IOException("pair-verify M2 缺少 publicKey")
        val encryptedData = m2[Tlv8.TYPE_ENCRYPTED_DATA] ?: throw IOException("pair-verify M2 缺少 encryptedData")

        val sharedSecret = AirPlayCrypto.x25519Shared(eph.privateKey, atvPublicKey)
        val pvEncKey = AirPlayCrypto.hkdfSha512(
            sharedSecret,
            "Pair-Verify-Encrypt-Salt".toByteArray(),
            "Pair-Verify-Encrypt-Info".toByteArray(),
        )
        val inner = AirPlayCrypto.chachaOpen(pvEncKey, AirPlayCrypto.nonceLabel("PV-Msg02"), encryptedData)
        val m2Inner = Tlv8.decode(inner)
        // Decrypt to read the receiver id + signature
        val receiverId = m2Inner[Tlv8.TYPE_IDENTIFIER] ?: throw IOException("pair-verify M2 信封缺少 identifier")
        val receiverSig = m2Inner[Tlv8.TYPE_SIGNATURE] ?: throw IOException("pair-verify M2 信封缺少 signature")

        // --- Verify the receiver identity against its static public key ---
        // Signed info (M2): receiver epk || receiver id || our epk
        if (receiverStaticPublicKey != null) {
            val info = atvPublicKey + receiverId + eph.publicKey
            val verified = AirPlayCrypto.ed25519Verify(receiverStaticPublicKey, info, receiverSig)
            if (verified) {
                log("pair-verify: ✓ 接收端身份校验通过（pk 签名匹配，与连接地址无关）")
            } else {
                log(
                    "pair-verify: ⚠ 接收端身份校验失败——pk 签名不匹配当前对端。" +
                        "可能是注释里的 pk 已过期，也可能是**连到了同网段的另一台 AirPlay 设备**" +
                        "（候选地址优先用了 mDNS 值）。本次 pair-verify 中止。",
                )
                throw PairingRejectedException(
                    PairingStage.PAIR_VERIFY, PairingErrorCode.AUTHENTICATION, PairingErrorCode.AUTHENTICATION.code, 2,
                )
            }
        }

        // --- M3 → M4: encryptedData = encrypt({Identifier, Signature}), state=3 ---
        val info = eph.publicKey + identity.pairingId.toByteArray() + atvPublicKey
        val signature = AirPlayCrypto.ed25519Sign(identity.privateKey, info)
        val innerM3 = Tlv8.encode(
            listOf(
                Tlv8.Item(Tlv8.TYPE_IDENTIFIER, identity.pairingId.toByteArray()),
                Tlv8.Item(Tlv8.TYPE_SIGNATURE, signature),
            ),
        )
        val encryptedM3 = AirPlayCrypto.chachaSeal(pvEncKey, AirPlayCrypto.nonceLabel("PV-Msg03"), innerM3)
        val m4 = Tlv8.decode(
            transport.exchange(
                "/pair-verify",
                Tlv8.encode(
                    listOf(
                        Tlv8.Item(Tlv8.TYPE_STATE, byteArrayOf(3)),
                        Tlv8.Item(Tlv8.TYPE_ENCRYPTED_DATA, encryptedM3),
                    ),
                ),
            ),
        )
        requireNoError(PairingStage.PAIR_VERIFY, m4)
        if (m4[Tlv8.TYPE_STATE]?.firstOrNull()?.toInt() != 4) {
            throw IOException("pair-verify M4 状态非 4：${m4[Tlv8.TYPE_STATE]?.firstOrNull()}")
        }
        log("pair-verify: ✓ 完成，派生控制通道密钥")

        // Derive the control channel keys from the shared secret
        val phoneWrite = AirPlayCrypto.hkdfSha512(
            sharedSecret,
            "Control-Salt".toByteArray(),
            "Control-Write-Encryption-Key".toByteArray(),
        )
        val phoneRead = AirPlayCrypto.hkdfSha512(
            sharedSecret,
            "Control-Salt".toByteArray(),
            "Control-Read-Encryption-Key".toByteArray(),
        )
        return ControlKeys(phoneWrite, phoneRead, sharedSecret)
    }
}
