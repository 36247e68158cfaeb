/*
 * Adapts a plain input/output stream pair to DuplexStream, passing reads straight through.
 */
package io.github.lantevik.carptocar.transport

import java.io.InputStream
import java.io.OutputStream

/**
 * Оборачивает пару [InputStream]/[OutputStream] в [DuplexStream].
 * [onClose] вызывается после закрытия обоих стримов.
 */
class StreamDuplexStream(
    private val input: InputStream,
    private val output: OutputStream,
    private val onClose: () -> Unit = {},
) : DuplexStream {
    override fun read(buffer: ByteArray): Int = input.read(buffer)

    override fun write(bytes: ByteArray) {
        output.write(bytes)
        // Flush so each write reaches the peer without waiting on output buffering.
        output.flush()
    }

    override fun close() {
        // runCatching lets onClose run even when either close throws.
        runCatching { input.close() }
        runCatching { output.close() }
        onClose()
    }
}
