package io.github.lantevik.carptocar.audio

/**
 * 音频数据面编码。
 *
 * - [PCM]：裸 16-bit 交错 PCM 直发。
 * - [AAC_LC]：PCM 经 MediaCodec 编码为 AAC-LC 帧。
 */
enum class AudioCodec { PCM, AAC_LC }
