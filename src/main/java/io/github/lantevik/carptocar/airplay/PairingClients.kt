package io.github.lantevik.carptocar.airplay

/** If the TLV includes an error item (07), throw the exception corresponding to that step. */
internal fun requireNoError(stage: PairingStage, m: Map<Int, ByteArray>) {
    m[Tlv8.TYPE_ERROR]?.let { err ->
        val code = err.firstOrNull()?.toInt()?.and(0xFF) ?: 0
        val state = m[Tlv8.TYPE_STATE]?.firstOrNull()?.toInt()?.and(0xFF)
        throw PairingRejectedException(stage, PairingErrorCode.of(code), code, state)
    }
}

internal fun ByteArray.toHexString(): String =
    joinToString("") { "%02x".format(it.toInt() and 0xFF) }
