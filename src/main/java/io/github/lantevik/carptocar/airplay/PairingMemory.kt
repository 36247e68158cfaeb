/*
 * Remembers one pairing rejection across connections in app-private SharedPreferences and decides
 * whether pairing should be skipped. Callers build a key with receiverKey and store a failure with
 * record. On a later connection, they pass the result of read into decide.
 */
package io.github.lantevik.carptocar.airplay

import android.content.Context
import android.content.SharedPreferences

/**
 * 跨连接的配对拒绝记忆。键是接收端身份：公钥优先，然后是设备标识，最后是 SSID。
 */
object PairingMemory {
    /**
     * This is a single shared entry, so each record replaces the previous rejection, even one for
     * another receiver.
     */
    private const val KEY = "carplay_pairing_rejection_v1"

    /** 记录 TTL：15 分钟。 */
    const val TTL_MS: Long = 15 * 60 * 1000L

    /**
     * For example, a null public key and a blank device identifier make the SSID the key.
     */
    fun receiverKey(
        publicKey: String?,
        deviceIdentifier: String?,
        ssid: String,
    ): String = publicKey?.takeIf { it.isNotBlank() }
        ?: deviceIdentifier?.takeIf { it.isNotBlank() }
        ?: ssid

    /** 纯函数闸门：记录命中同一接收端 + 未过期 + 是确定性错误时才短路。 */
    fun decide(
        rejection: PairingRejection?,
        receiverKey: String,
        nowMillis: Long,
        ttlMillis: Long = TTL_MS,
    ): PairingGate {
        // A missing record, another receiver, expiry or a recoverable code each return NORMAL.
        // SKIP_SETUP needs all four checks to pass.
        if (rejection == null) return PairingGate.NORMAL
        if (rejection.receiverKey != receiverKey) return PairingGate.NORMAL
        if (rejection.expired(nowMillis, ttlMillis)) return PairingGate.NORMAL
        val code = PairingErrorCode.of(rejection.rawCode)
        if (!PairingPolicy.isDeterministic(rejection.stage, code)) return PairingGate.NORMAL
        return PairingGate.SKIP_SETUP
    }

    fun read(context: Context): PairingRejection? =
        PairingRejection.decode(store(context)?.getString(KEY, null))

    fun record(
        context: Context,
        receiverKey: String,
        stage: PairingStage,
        rawCode: Int,
    ) {
        // The timestamp is wall-clock time, which decide later compares against nowMillis.
        val rejection = PairingRejection(receiverKey, stage, rawCode, System.currentTimeMillis())
        store(context)?.edit()?.putString(KEY, rejection.encode())?.apply()
    }

    fun clear(context: Context) {
        store(context)?.edit()?.remove(KEY)?.apply()
    }

    private fun store(context: Context): SharedPreferences? =
        context.applicationContext.getSharedPreferences("carplay_pairing", Context.MODE_PRIVATE)
}
