/*
 * Connects two DuplexStream ends in memory through two one-way pipes, so each side reads what the
 * other writes. Pipe aToB carries bytes written by sideB to sideA, and bToA carries sideA's bytes
 * to sideB. Closing one side also closes the peer's reading end, after which the peer's reads
 * throw IOException.
 */
package io.github.lantevik.carptocar.transport

import java.io.PipedInputStream
import java.io.PipedOutputStream

/**
 * Пара соединённых концов [DuplexStream] в памяти: байты, записанные одним
 * концом, читаются другим.
 */
class InMemoryStreamPair {
    private val aToB = Pipe()
    private val bToA = Pipe()

    val sideA: DuplexStream = object : DuplexStream {
        override fun read(buffer: ByteArray): Int = aToB.source.read(buffer)
        override fun write(bytes: ByteArray) = bToA.writeAndFlush(bytes)
        override fun close() { aToB.close(); bToA.closePartner() }
    }

    val sideB: DuplexStream = object : DuplexStream {
        override fun read(buffer: ByteArray): Int = bToA.source.read(buffer)
        override fun write(bytes: ByteArray) = aToB.writeAndFlush(bytes)
        override fun close() { bToA.close(); aToB.closePartner() }
    }

    /** Однонаправленная труба: писатель шлёт во внутренний [PipedOutputStream],
     *  читатель читает из связанного [PipedInputStream].
     */
    private class Pipe {
        /**
         * A writer blocks once 65536 unread bytes are buffered, until the reader drains them.
         */
        val source = PipedInputStream(65_536)
        val sink = PipedOutputStream().also { it.connect(source) }

        fun writeAndFlush(bytes: ByteArray) {
            sink.write(bytes)
            sink.flush()
        }

        fun close() {
            runCatching { sink.close() }
            runCatching { source.close() }
        }

        fun closePartner() {
            runCatching { source.close() }
        }
    }
}
