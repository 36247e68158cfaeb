/*
 * Wraps an Android MediaCodec AAC encoder: start configures and starts the codec, encode queues
 * one chunk of interleaved 16-bit PCM per call and then drains every output buffer that is already
 * ready, and stop releases the codec. Each drained frame passes through finalizeFrame, which
 * strips any ADTS header the codec emitted and, when wrapAdts is set, prepends a freshly built
 * 7-byte header. Timestamps come from a running sample count that start resets and encode advances
 * by 1024 per queued buffer. The companion holds helpers that need no encoder instance: ADTS
 * header building, sample-rate indices and a one-frame test decode that measures peak amplitude.
 */
package io.github.lantevik.carptocar.audio

import android.media.MediaCodec
import android.media.MediaFormat
import java.nio.ByteBuffer

/**
 * PCM -> AAC-LC 编码（MediaCodec）。
 *
 * - 输入为"采样率×声道"的交错 s16 PCM，按 [FRAME_SAMPLES] 个采样一帧喂入；PCM 帧大小按声道算。
 * - 输出：[encode] 返回本次产出的若干个 AAC 帧（可能 0 个，因编码器有延迟；也可能多个）。
 *   编码器输出若带 ADTS 头会先剥离；[wrapAdts] 为 true 时再补 7 字节 ADTS 头。
 * - 生命周期：[start] / [stop]。
 *
 * 时间戳按采样数累计换算（微秒）。
 */
class AacLcEncoder(
    private val sampleRate: Int,
    private val channels: Int,
    private val bitRate: Int = 192_000,
    /** 是否给每帧加 ADTS 头（AAC 自描述）。默认 false（发裸帧）。 */
    private val wrapAdts: Boolean = false,
    private val log: (String) -> Unit,
) {

    /** 观测点：剥离 ADTS 时只记一次。 */
    private var adtsStripped = false
    /** 观测点：切到 ADTS 封装时只记一次。 */
    private var adtsWrapped = false

    companion object {
        /** AAC-LC 一帧 = 1024 采样（≈23.2ms @44.1k）。 */
        const val FRAME_SAMPLES = 1024
        /** 一帧 s16 PCM 字节数 = 采样数 × 声道 × 2。 */
        fun pcmBytes(channels: Int) = FRAME_SAMPLES * channels * 2

        // AudioObjectType：AAC-LC = 2（profile 字段 = type - 1 = 1）。
        private const val AAC_PROFILE_LC = 2

        /**
         * Ten milliseconds: encode waits at most this long for a free input buffer, so a busy
         * codec delays the caller only briefly.
         */
        private const val TIMEOUT_US = 10_000L
        private const val MIME = MediaFormat.MIMETYPE_AUDIO_AAC

        /**
         * 硬解单帧 AAC，求解出的 16-bit PCM 的峰值与采样数。
         * 返回 (peak, count)；任何异常/无硬解/超时返回 null。
         */
        fun decodePeak(frame: ByteArray, sampleRate: Int, channels: Int): Pair<Int, Int>? {
            // Any exception from format setup, codec creation or decoding falls through to the
            // outer catch and yields null.
            return try {
                val format = MediaFormat.createAudioFormat(MIME, sampleRate, channels).apply {
                    // ADTS 帧自带头；裸帧要给解码器 AudioSpecificConfig（AAC-LC + 采样率下标 + 声道）
                    if (frame.size >= 2 && frame[0] == 0xFF.toByte() && (frame[1].toInt() and 0xF0) == 0xF0) {
                        // A leading 0xFFF syncword marks the frame as ADTS, so the decoder reads
                        // its own header and needs no csd-0.
                        setInteger(MediaFormat.KEY_IS_ADTS, 1)
                    } else {
                        val freqIdx = frequencyIndex(sampleRate)
                        // Two-byte AudioSpecificConfig: for 44100 Hz stereo, freqIdx 4 gives byte0
                        // = (2 shl 3) or 2 = 0x12 and byte1 = (0 shl 7) or (2 shl 3) = 0x10.
                        setByteBuffer("csd-0", ByteBuffer.wrap(byteArrayOf(
                            ((AAC_PROFILE_LC shl 3) or (freqIdx shr 1)).toByte(),
                            (((freqIdx and 1) shl 7) or (channels shl 3)).toByte(),
                        )))
                    }
                }
                val decoder = MediaCodec.createDecoderByType(MIME)
                try {
                    decoder.configure(format, null, null, 0)
                    decoder.start()
                    // Waits up to 200 ms for an input slot; if none is free, the method gives up
                    // with null instead of blocking.
                    val inIdx = decoder.dequeueInputBuffer(200_000)
                    if (inIdx < 0) return null
                    val inBuf = decoder.getInputBuffer(inIdx) ?: return null
                    // clear resets position and limit, so the frame is written from offset 0 to
                    // match the queued offset.
                    inBuf.clear(); inBuf.put(frame)
                    decoder.queueInputBuffer(inIdx, 0, frame.size, 0, 0)
                    val info = MediaCodec.BufferInfo()
                    var peak = 0; var count = 0
                    // Overall budget for the output loop; each dequeue below waits up to 60 ms, so
                    // about ten polls fit before the method returns null.
                    val deadline = System.nanoTime() + 600_000_000L  // 600ms
                    while (System.nanoTime() < deadline) {
                        val outIdx = decoder.dequeueOutputBuffer(info, 60_000)
                        if (outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED ||
                            outIdx == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED ||
                            outIdx == MediaCodec.INFO_TRY_AGAIN_LATER) continue
                        if (outIdx >= 0) {
                            val oBuf = decoder.getOutputBuffer(outIdx)
                            if (oBuf != null && info.size > 0) {
                                oBuf.position(info.offset)
                                oBuf.limit(info.offset + info.size)
                                // Reads whole 16-bit samples across all channels; a trailing odd
                                // byte is ignored.
                                while (oBuf.remaining() >= 2) {
                                    val sample = oBuf.getShort().toInt()
                                    // For -32768 the negation gives 32768, which still fits in
                                    // Int, so the peak can reach 32768.
                                    val magnitude = if (sample < 0) -sample else sample
                                    if (magnitude > peak) peak = magnitude
                                    count++
                                }
                            }
                            decoder.releaseOutputBuffer(outIdx, false)
                            // Returns after the first output buffer that held samples, so count
                            // covers only that buffer, not later ones.
                            if (count > 0) return peak to count
                        }
                    }
                    null
                } finally {
                    // Runs on every exit path, including the early null returns; runCatching keeps
                    // a failing stop from skipping release.
                    runCatching { decoder.stop() }
                    runCatching { decoder.release() }
                }
            } catch (e: Exception) { null }
        }

        /**
         * 构建 ADTS 帧头（7 字节，无 CRC）。
         * AAC-LC + 给定采样率/声道 → frequency_index + channel_configuration。
         */
        fun adtsHeader(payloadSize: Int, sampleRate: Int, channels: Int): ByteArray {
            // frame_length in ADTS counts the header too, so a 300-byte payload gives 307.
            val frameLen = ADTS_HEADER_SIZE + payloadSize            // 含头总长
            val profile = AAC_PROFILE_LC - 1                         // AAC-LC = 1
            val freqIdx = frequencyIndex(sampleRate)
            // Channel count is used directly as channel_configuration, which matches the ADTS
            // codes for 1 to 7 channels.
            val chanCfg = channels

            // For payload 300 at 44100 Hz stereo the bytes come out as FF F1 50 80 26 7F FC.
            val h = ByteArray(ADTS_HEADER_SIZE)
            // syncword 0xFFF(12b) + ID(0) + layer(00) + protection_absent(1)
            h[0] = 0xFF.toByte()
            h[1] = 0xF1.toByte()   // 1111 0001：protection_absent=1
            // profile(2b) + freq_idx(4b) + private/chan_cfg 高位
            h[2] = (((profile and 0x3) shl 6) or ((freqIdx and 0xF) shl 2) or
                    ((chanCfg shr 2) and 0x3)).toByte()
            // chan_cfg 低2b + orig/home/copyright(各1b) + frame_length 高2b
            h[3] = (((chanCfg and 0x3) shl 6) or ((frameLen shr 11) and 0x3)).toByte()
            // frame_length 中8b
            h[4] = ((frameLen shr 3) and 0xFF).toByte()
            // frame_length 低3b + buffer_fullness 高5b(0x7FF→全1)
            h[5] = (((frameLen and 0x7) shl 5) or 0x1F).toByte()
            // buffer_fullness 低6b + number_of_raw_data_blocks(0)
            h[6] = 0xFC.toByte()
            return h
        }

        /** 采样率 → ADTS freq_index。 */
        fun frequencyIndex(rate: Int): Int = when (rate) {
            96000 -> 0
            88200 -> 1
            64000 -> 2
            48000 -> 3
            44100 -> 4
            32000 -> 5
            24000 -> 6
            22050 -> 7
            16000 -> 8
            12000 -> 9
            11025 -> 10
            8000 -> 11
            // Unlisted rates fall back to index 4, the 44100 Hz entry, so the header or csd-0 then
            // announces 44100 Hz whatever the real rate.
            7350 -> 12
            else -> 4
        }

        /** ADTS 帧头字节数（采样率/声道无关，固定 7）。 */
        private const val ADTS_HEADER_SIZE = 7
    }

    /**
     * Null before start and after stop; encode returns an empty list while it is null.
     */
    private var codec: MediaCodec? = null
    private val bufferInfo = MediaCodec.BufferInfo()
    /**
     * Counts samples per queued buffer, not per byte fed; start resets it to 0.
     */
    private var samplesQueued = 0L
    /** Worked out from all samples queued so far, so the truncation of one frame's step never adds up. */
    private val presentationUs: Long get() = samplesQueued * 1_000_000L / sampleRate
    private var firstFrameLogged = false          // 首帧只记一次日志
    var started = false
        private set

    /** 一帧 PCM 字节数（喂入单位）。 */
    val inputFrameBytes: Int get() = pcmBytes(channels)

    /** 启动编码器。返回是否成功（失败=记录错误，调用方本档位放弃启用）。 */
    fun start(): Boolean {
        // Repeated calls while running keep the existing codec rather than creating a second one.
        if (started) return true
        return try {
            val format = MediaFormat.createAudioFormat(MIME, sampleRate, channels).apply {
                setInteger(MediaFormat.KEY_AAC_PROFILE, AAC_PROFILE_LC)
                setInteger(MediaFormat.KEY_BIT_RATE, bitRate)
                // Limits each input buffer to one PCM frame, for example 4096 bytes for stereo.
                setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, inputFrameBytes)
            }
            val codec = MediaCodec.createEncoderByType(MIME)
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            codec.start()
            // The codec is stored only after configure and start succeed, so a failure leaves
            // codec null and encode inert.
            this.codec = codec
            samplesQueued = 0L
            started = true
            log("AUDIO: AAC-LC 编码器就绪（${sampleRate}Hz ${channels}ch ${bitRate/1000}kbps，帧=${FRAME_SAMPLES}采样/${inputFrameBytes}B）")
            true
        } catch (e: Exception) {
            log("AUDIO: AAC-LC 编码器启动失败 - ${e.message}（本档位放弃）")
            started = false
            false
        }
    }

    /**
     * 喂一段 PCM（长度应 ≤ [inputFrameBytes]，正常一次一整帧）。
     * 返回本次产出的 AAC 帧列表（可能 0/1/多个）。不抛异常。
     */
    fun encode(pcm: ByteArray, size: Int): List<ByteArray> {
        val codec = this.codec ?: return emptyList()
        val out = ArrayList<ByteArray>()
        try {
            // 1) 喂入
            val inIdx = codec.dequeueInputBuffer(TIMEOUT_US)
            // If no input slot frees up within the timeout, this chunk is dropped and the
            // timestamp does not advance.
            if (inIdx >= 0) {
                val buf = codec.getInputBuffer(inIdx)
                if (buf == null) {
                    // A slot without a buffer is queued back empty so the index is not held.
                    codec.queueInputBuffer(inIdx, 0, 0, presentationUs, 0)
                } else {
                    buf.clear()
                    // Copy is capped at the buffer capacity so put cannot overflow.
                    buf.put(pcm, 0, size.coerceAtMost(buf.capacity()))
                    // The buffer is queued with the current timestamp, which then advances by one
                    // frame (about 23219.95 µs at 44100 Hz). The step is one frame even when a
                    // shorter chunk is fed, so the stamps stay monotonic.
                    codec.queueInputBuffer(inIdx, 0, size, presentationUs, 0)
                    // 时间戳按采样数累计换算（微秒），保证单调
                    samplesQueued += FRAME_SAMPLES
                }
            }
            // 2) 抽干所有已可用的输出
            drain(codec, out)
        } catch (e: Exception) {
            // Errors are logged and swallowed; frames drained before the error are still returned.
            log("AUDIO: AAC 编码异常 - ${e.message}")
        }
        return out
    }

    private fun drain(codec: MediaCodec, out: MutableList<ByteArray>) {
        while (true) {
            // Zero timeout: only output that is ready now is taken, the rest comes on a later
            // encode call.
            val outIdx = codec.dequeueOutputBuffer(bufferInfo, 0)
            when {
                outIdx == MediaCodec.INFO_TRY_AGAIN_LATER -> break
                // A format change carries no data, so the loop polls again at once.
                outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> continue
                outIdx >= 0 -> {
                    val buf = codec.getOutputBuffer(outIdx)
                    // Codec-config buffers hold setup data rather than an audio frame, so they are
                    // released without being returned.
                    val isCodecConfig = (bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0
                    if (buf != null && bufferInfo.size > 0 && !isCodecConfig) {
                        val frame = ByteArray(bufferInfo.size)
                        buf.position(bufferInfo.offset)
                        buf.limit(bufferInfo.offset + bufferInfo.size)
                        buf.get(frame)
                        // Bytes are copied out before release, because the codec may reuse the
                        // buffer afterwards.
                        out.add(finalizeFrame(frame))
                    }
                    codec.releaseOutputBuffer(outIdx, false)
                }
                else -> break
            }
        }
    }

    /**
     * 处理编码器单帧输出 [frame]：先剥离可能带的 ADTS 头得到裸帧，
     * 再按 [wrapAdts] 决定是否补 ADTS 头。返回最终 AAC 帧。
     */
    private fun finalizeFrame(frame: ByteArray): ByteArray {
        val raw = stripAdts(frame)             // 裸帧（剥离后）
        // 切到 ADTS 封装时每实例记一次
        if (!adtsWrapped && wrapAdts) {
            adtsWrapped = true
            log("AUDIO: 已改为 ADTS 封装（每帧补 ${ADTS_HEADER_SIZE} 字节头）")
        }
        // 按 wrapAdts 决定最终形态
        val finalFrame = if (wrapAdts) buildAdts(raw) else raw
        if (!firstFrameLogged) {
            firstFrameLogged = true
            // Hex dump of up to the first 16 bytes, logged once per instance for inspecting the
            // stream format.
            val head = finalFrame.take(16).joinToString(" ") { "%02X".format(it) }
            log("AUDIO: 首帧 ${finalFrame.size}B（裸帧 ${raw.size}B）head=$head" +
                (if (wrapAdts) "（ADTS，sync=FFF）" else ""))
        }
        return finalFrame
    }

    /** 裸 AAC 帧前面加 7 字节 ADTS 头（AAC-LC + 给定采样率/声道）。 */
    private fun buildAdts(raw: ByteArray): ByteArray {
        return adtsHeader(raw.size, sampleRate, channels) + raw
    }

    /** 若帧以 ADTS syncword（FFF）开头，剥掉 ADTS 头（7 或 9 字节）取裸帧；否则原样返回。 */
    private fun stripAdts(frame: ByteArray): ByteArray {
        // Needs at least 7 bytes to hold a full header; shorter frames pass through unchanged.
        if (frame.size < ADTS_HEADER_SIZE) return frame
        val s0 = frame[0].toInt() and 0xFF
        val s1 = frame[1].toInt()
        val isAdtsSync = s0 == 0xFF && (s1 and 0xF0) == 0xF0
        if (!isAdtsSync) return frame              // 已是裸帧（或 ASC），不动
        // protection_absent（bit0 of byte1）：1=无 CRC(7字节头)，0=有 CRC(9字节头)
        val hdrLen = if ((s1 and 0x01) == 1) 7 else 9
        // A frame no longer than its header has no payload to keep, so it is returned whole.
        if (frame.size <= hdrLen) return frame
        if (!adtsStripped) {
            adtsStripped = true
            log("AUDIO: 编码器输出带 ADTS 头（${hdrLen}B）——已剥离，改发裸 AAC 帧")
        }
        return frame.copyOfRange(hdrLen, frame.size)
    }

    /** 停止并释放编码器（幂等）。 */
    fun stop() {
        val codec = codec ?: return
        // Cleared before the codec calls, so a second stop returns at once and encode sees no
        // codec.
        this.codec = null
        started = false
        runCatching { codec.stop() }
        runCatching { codec.release() }
    }
}
