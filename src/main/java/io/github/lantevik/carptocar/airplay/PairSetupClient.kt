/*
 * Runs the controller side of a three-round pair-setup over a TLV transport. Each round posts TLV
 * items to the same path, checks the reply for an error item, then feeds what it got into the next
 * step. M2's salt and public value start an SRP session, and the SRP proofs are checked both ways
 * in M3/M4. The SRP session key then yields the encryption and signing keys for M5/M6. Every
 * failure throws, except that a missing part of the receiver's identity in M6 makes the method
 * return null.
 */
package io.github.lantevik.carptocar.airplay

import java.io.IOException

/**
 * HomeKit Pair-Setup in the controller role: M1 → M6.
 *
 * After M6 the receiver has saved the controller public key.
 *
 * Pair-Setup M1 → M6:
 *  - M1 request: method=0, state=1
 *  - M3 request: state=3, publicKey(A), proof(M1) — M2 includes salt + B
 *  - M5 request: state=5, encryptedData = encrypt({Identifier, PublicKey, Signature})
 */
class PairSetupClient(
    private val identity: ControllerIdentity,
    private val transport: TlvTransport,
    private val log: (String) -> Unit,
) {

    /** Returns the receiver identity from M6, or null if M6 does not carry it. */
    fun run(): ReceiverIdentity? {
        // --- M1 → M2: method=0, state=1 ---
        val m2 = Tlv8.decode(
            transport.exchange(
                "/pair-setup",
                Tlv8.encode(
                    listOf(
                        Tlv8.Item(Tlv8.TYPE_METHOD, byteArrayOf(0)),
                        Tlv8.Item(Tlv8.TYPE_STATE, byteArrayOf(1)),
                    ),
                ),
            ),
        )
        // Any error item in a reply becomes a PairingRejectedException before its fields are read,
        // so the salt and B checks below only run on replies without an error.
        requireNoError(PairingStage.PAIR_SETUP, m2)
        val salt = m2[Tlv8.TYPE_SALT] ?: throw IOException("pair-setup M2 缺少 salt")
        val b = m2[Tlv8.TYPE_PUBLIC_KEY] ?: throw IOException("pair-setup M2 缺少 publicKey")
        log("pair-setup: M2 收到 SRP 参数 salt=${salt.size}B B=${b.size}B")

        // --- M3 (SRP): A + M1 ---
        val session = Srp6aClient.start(salt, b)
        // A null proof means the SRP session rejected the receiver's B value, and it is turned
        // into an IOException.
        val m1proof = session.clientProof() ?: throw IOException("pair-setup: SRP B 非法")
        val m3Resp = Tlv8.decode(
            transport.exchange(
                "/pair-setup",
                Tlv8.encode(
                    listOf(
                        Tlv8.Item(Tlv8.TYPE_STATE, byteArrayOf(3)),
                        Tlv8.Item(Tlv8.TYPE_PUBLIC_KEY, session.publicKeyA),
                        Tlv8.Item(Tlv8.TYPE_PROOF, m1proof),
                    ),
                ),
            ),
        )
        requireNoError(PairingStage.PAIR_SETUP, m3Resp)
        val serverProof = m3Resp[Tlv8.TYPE_PROOF] ?: throw IOException("pair-setup M4 缺少 proof")
        // The receiver's proof must check out before the session key is read; otherwise the
        // handshake stops here and no key is derived.
        if (!session.serverProofValid(serverProof)) {
            throw IOException("pair-setup: 服务器证明校验失败")
        }
        // This one session key feeds all three HKDF derivations below.
        val k = session.sessionKey ?: throw IOException("pair-setup: 会话密钥缺失")
        log("pair-setup: M4 SRP 互验通过")

        // --- M5: encryptedData = encrypt({Identifier, PublicKey, Signature}) ---
        val setupEncKey = AirPlayCrypto.hkdfSha512(
            k,
            "Pair-Setup-Encrypt-Salt".toByteArray(),
            "Pair-Setup-Encrypt-Info".toByteArray(),
        )
        // This derived value is never used as a key itself; its bytes become the first part of the
        // signed data.
        val signKey = AirPlayCrypto.hkdfSha512(
            k,
            "Pair-Setup-Controller-Sign-Salt".toByteArray(),
            "Pair-Setup-Controller-Sign-Info".toByteArray(),
        )
        val ownId = identity.pairingId.toByteArray()
        // The signed bytes are the derived value, then the UTF-8 pairing id, then the long-term
        // public key, in that order, so the receiver can rebuild them from the M5 items.
        val signInput = signKey + ownId + identity.publicKey
        val signature = AirPlayCrypto.ed25519Sign(identity.privateKey, signInput)
        val inner = Tlv8.encode(
            listOf(
                Tlv8.Item(Tlv8.TYPE_IDENTIFIER, ownId),
                Tlv8.Item(Tlv8.TYPE_PUBLIC_KEY, identity.publicKey),
                Tlv8.Item(Tlv8.TYPE_SIGNATURE, signature),
            ),
        )
        // M5 and M6 share setupEncKey, and the two nonce labels keep them from reusing a nonce
        // under that key.
        val encryptedM5 = AirPlayCrypto.chachaSeal(setupEncKey, AirPlayCrypto.nonceLabel("PS-Msg05"), inner)
        val m6 = Tlv8.decode(
            transport.exchange(
                "/pair-setup",
                Tlv8.encode(
                    listOf(
                        Tlv8.Item(Tlv8.TYPE_STATE, byteArrayOf(5)),
                        Tlv8.Item(Tlv8.TYPE_ENCRYPTED_DATA, encryptedM5),
                    ),
                ),
            ),
        )
        requireNoError(PairingStage.PAIR_SETUP, m6)
        // A missing state item makes the comparison null-versus-6, so it throws just as a wrong
        // state value does.
        if (m6[Tlv8.TYPE_STATE]?.firstOrNull()?.toInt() != 6) {
            throw IOException("pair-setup M6 状态非 6：${m6[Tlv8.TYPE_STATE]?.firstOrNull()}")
        }
        log("pair-setup: ✓ M6 完成，接收端已保存我们的长期公钥")

        // Decrypt M6 and take the receiver identity
        val m6Enc = m6[Tlv8.TYPE_ENCRYPTED_DATA] ?: return null
        val m6Inner = Tlv8.decode(
            AirPlayCrypto.chachaOpen(setupEncKey, AirPlayCrypto.nonceLabel("PS-Msg06"), m6Enc),
        )
        val receiverId = m6Inner[Tlv8.TYPE_IDENTIFIER] ?: return null
        val receiverPub = m6Inner[Tlv8.TYPE_PUBLIC_KEY] ?: return null
        val receiverSig = m6Inner[Tlv8.TYPE_SIGNATURE] ?: return null
        // Verify the receiver signature bound to this k (the result is only logged)
        val accOnly = AirPlayCrypto.hkdfSha512(
            k,
            "Pair-Setup-Accessory-Sign-Salt".toByteArray(),
            "Pair-Setup-Accessory-Sign-Info".toByteArray(),
        )
        // The receiver signs the same layout as our M5 signature: its own derived value, then its
        // id, then its public key.
        val accSigInput = accOnly + receiverId + receiverPub
        val sigOk = AirPlayCrypto.ed25519Verify(receiverPub, accSigInput, receiverSig)
        log("pair-setup: 接收端身份 id=${String(receiverId)} pub=${receiverPub.toHexString().take(16)}… 签名校验=$sigOk")
        return ReceiverIdentity(String(receiverId), receiverPub)
    }

    /**
     * As a data class holding a ByteArray, its equals and hashCode compare publicKey by array
     * identity, not by content.
     */
    data class ReceiverIdentity(val pairingId: String, val publicKey: ByteArray)
}
