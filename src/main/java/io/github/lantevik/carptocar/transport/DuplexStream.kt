package io.github.lantevik.carptocar.transport

import java.io.Closeable
import java.io.IOException

/**
 * Минимальный двусторонний поток байт. Всё, что выше транспорта (линк,
 * кадровые слои), видит только это, поэтому один и тот же код работает
 * поверх любого канала.
 */
interface DuplexStream : Closeable {
    /** Читает байты в [buffer]; отрицательное значение — конец потока. */
    @Throws(IOException::class)
    fun read(buffer: ByteArray): Int

    /**
     * Declares IOException for Java callers, who must catch it on every write.
     */
    @Throws(IOException::class)
    fun write(bytes: ByteArray)

    override fun close()
}
