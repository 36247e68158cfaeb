@file:JvmName("CarLifeAudioSinkKt")

package io.github.lantevik.carptocar.carlife

/** CarLife 音频流类型名（诊断日志用） */
fun carLifeAudioTypeName(type: Int): String = when (type) {
    0x00030001 -> "INIT"
    0x00030002 -> "开始"
    0x00030003 -> "停止"
    0x00030006 -> "PCM"
    0x00040001 -> "TTS-INIT"
    0x00040002 -> "TTS-开始"
    0x00040003 -> "TTS-PCM"
    else -> "0x%X".format(type)
}
