package io.github.lantevik.carptocar.transport

import io.github.lantevik.carptocar.iap2.Iap2LinkEngine
import java.io.Closeable
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * IAP2-канал поверх [DuplexStream]: синхронная обёртка над [Iap2LinkEngine].
 * Один поток читает байты и кормит ими автомат, пейсер дёргает
 * `advanceTime()` по `nextDeadlineMillis()`; все мутации автомата идут под
 * одним локом.
 *
 * `awaitReady(timeout)` ждёт NORMAL; `peerMaxControlPayload()` — предел
 * control-кадра по согласованию пира. Управляющие сообщения выходят наружу
 * через [recvControl].
 */
class Iap2LinkChannel(
    private val stream: DuplexStream,
    name: String = "iap2-link",
    // Приёмник диагностических строк; зовётся из потоков чтения и пейсера.
    private val log: (String) -> Unit = {},
) : Closeable {

    // The engine is mutated only while holding lock.
    private val engine = Iap2LinkEngine()
    private val lock = Object()
    private val controls = LinkedBlockingQueue<ByteArray>()
    // Counted down on reaching NORMAL and also on termination, so awaitReady must check terminated
    // afterwards.
    private val readyLatch = CountDownLatch(1)
    // Volatile because isAlive, recvControl and the pacer loop read it without the lock.
    @Volatile private var terminated = false

    /** Сколько кадров получено от пира. */
    @Volatile var peerFrameCount: Int = 0; private set

    /** Принимать ли ресинхронизацию пира в NORMAL (см.
     *  Iap2LinkEngine.acceptPeerResyncInNormal). */
    var acceptPeerResyncInNormal: Boolean
        get() = engine.acceptPeerResyncInNormal
        set(value) { engine.acceptPeerResyncInNormal = value }

    /** Сколько marker'ов прислал пир. */
    @Volatile var peerMarkerCount: Int = 0; private set

    // These counters and dump budgets are touched only under lock, from engine callbacks or the
    // dump helpers.
    private var rxFrameLogs = 0
    private var txFrameLogs = 0

    private var readySignalled = false
    /** Остаток бюджета сырого байтового дампа линка по каждому направлению. */
    private var rxDumpBudget = RAW_DUMP_LIMIT
    private var txDumpBudget = RAW_DUMP_LIMIT_TX

    init {
        // Хэндлеры зовутся из потоков чтения и пейсера под локом.
        engine.onPeerSynchronizationAdopted = { sync ->
            log(
                "LINK: 采纳对端会话表 maxOutgoing=${sync.maxOutgoing} maxLen=${sync.maxLength} " +
                    "sessions=${sync.sessions.joinToString { "${it.id}/k${it.kind}/v${it.version}" }}",
            )
        }
        engine.onUnknownSessionData = { sessionId, byteCount ->
            log("LINK: 丢弃未知会话 $sessionId 的数据帧（$byteCount 字节）")
        }
        // Канал только считает marker'ы пира и логирует первые из них.
        engine.onMarkerReceived = {
            peerMarkerCount++
            if (peerMarkerCount <= MARKER_LOG_LIMIT) {
                log("LINK rx: 对端 marker（DETECT 心跳，累计 $peerMarkerCount 个）")
            }
        }
        // Заголовки первых FRAME_LOG_LIMIT кадров RX/TX — в лог.
        engine.onFrameReceived = { ctl, seq, ack, session, len ->
            peerFrameCount++
            if (rxFrameLogs < FRAME_LOG_LIMIT) {
                rxFrameLogs++
                log("LINK rx: ctl=0x${"%02x".format(ctl)} seq=$seq ack=$ack session=$session len=$len")
            }
        }
        engine.onFrameSent = { ctl, seq, ack, session, len ->
            if (txFrameLogs < FRAME_LOG_LIMIT) {
                txFrameLogs++
                log("LINK tx: ctl=0x${"%02x".format(ctl)} seq=$seq ack=$ack session=$session len=$len")
            }
        }
        // Threads start last, so every field above is initialized before they run; as daemons they
        // never keep the JVM alive.
        Thread({ runReader() }, "$name-reader").apply { isDaemon = true }.start()
        Thread({ runPacer() }, "$name-pacer").apply { isDaemon = true }.start()
    }

    val isAlive: Boolean get() = !terminated

    /** Ждёт момента, когда автомат вышел в NORMAL. Вернёт true — готов;
     *  false — таймаут или канал мёртв. */
    fun awaitReady(timeoutMillis: Long): Boolean {
        if (!readyLatch.await(timeoutMillis, TimeUnit.MILLISECONDS)) return false
        // The latch is also released by finishLocked, so a dead channel returns false here.
        return !terminated
    }

    /** Предел control-payload по согласованию пира; null — согласования ещё нет. */
    fun peerMaxControlPayload(): Int? = synchronized(lock) {
        // maxLength пира за вычетом 10 байт служебной части кадра.
        engine.peerSynchronization?.let { it.maxLength - 10 }
    }

    /** Отправляет control-payload через автомат; [awaitAck] передаётся в
     *  Iap2LinkEngine.sendControl. false — канал закрыт или автомат не принял. */
    fun sendControl(bytes: ByteArray, awaitAck: Boolean = true): Boolean = synchronized(lock) {
        if (terminated) return@synchronized false
        val accepted = engine.sendControl(bytes, nowMillis(), awaitAck)
        // Output is drained at once rather than waiting for the next pacer tick.
        drainOutputLocked()
        accepted
    }

    /** Отправляет один marker; false — канал закрыт или автомат отказал. */
    fun echoMarker(): Boolean = synchronized(lock) {
        if (terminated) return@synchronized false
        if (!engine.sendMarker()) return@synchronized false
        drainOutputLocked()
        true
    }

    /** Следующий control-payload; null — таймаут или смерть канала. */
    fun recvControl(timeoutMillis: Long): ByteArray? {
        if (terminated && controls.isEmpty()) return null
        val value = try {
            // POISON is offered only once, so only one waiting caller wakes early; others wait out
            // their timeout.
            controls.poll(timeoutMillis, TimeUnit.MILLISECONDS)
        } catch (ignored: InterruptedException) {
            // Restores the interrupt flag so the caller can still see it.
            Thread.currentThread().interrupt()
            return null
        }
        // Identity check: a genuine empty payload is a different array and is still returned.
        return value.takeIf { it != null && it !== POISON }
    }

    /** Закрывает канал: ожидающие вызовы отпускаются. */
    override fun close() {
        finish(null)
    }

    private fun runReader() {
        try {
            synchronized(lock) {
                // The engine starts on the reader thread, and its opening bytes go out before the
                // first read.
                engine.start(nowMillis())
                drainOutputLocked()
            }
            val buffer = ByteArray(4096)
            while (true) {
                val n = stream.read(buffer)
                when {
                    // End of stream closes the channel with no failure reason.
                    n < 0 -> { finish(null); return }
                    n == 0 -> continue
                }
                synchronized(lock) {
                    // close() may have run while this thread was blocked in read.
                    if (terminated) return
                    dumpInbound(buffer.copyOf(n))
                    // Each consumer gets its own copy because buffer is overwritten by the next
                    // read.
                    engine.feed(buffer.copyOf(n), nowMillis())
                    processEventsLocked()
                    drainOutputLocked()
                    signalReadyLocked()
                }
            }
        } catch (t: Throwable) {
            // Любой сбой чтения закрывает канал с причиной.
            finish(t.message ?: t.javaClass.simpleName)
        }
    }

    private fun dumpInbound(bytes: ByteArray) {
        if (bytes.isEmpty() || rxDumpBudget <= 0) return
        // Example: budget 4096 and reads of 3000 then 2000 bytes dump 3000, then 1096, then
        // nothing.
        val chunk = bytes.copyOf(minOf(bytes.size, rxDumpBudget))
        log("RAW rx: ${chunk.joinToString(" ") { "%02x".format(it) }}")
        rxDumpBudget -= chunk.size
    }

    private fun runPacer() {
        while (!terminated) {
            val deadline: Long?
            synchronized(lock) {
                if (terminated) return
                engine.advanceTime(nowMillis())
                processEventsLocked()
                drainOutputLocked()
                signalReadyLocked()
                deadline = engine.nextDeadlineMillis()
                if (deadline == null) {
                    try {
                        // Waiting releases lock; finishLocked's notifyAll ends the wait early.
                        lock.wait(PACER_POLL_MILLIS)
                    } catch (ignored: InterruptedException) {
                        return
                    }
                }
            }
            if (deadline != null) try {
                // Sleeps outside the lock. A past deadline still sleeps 1 ms, and one far ahead
                // only 20 ms, so the pacer re-checks at least every 20 ms.
                Thread.sleep((deadline - nowMillis()).coerceIn(1, PACER_POLL_MILLIS))
            } catch (ignored: InterruptedException) {
                // An interrupt ends the pacer without closing the channel.
                return
            }
        }
    }

    private fun processEventsLocked() {
        while (true) {
            val event = engine.pollEvent() ?: return
            when (event) {
                is Iap2LinkEngine.Event.Control -> if (!controls.offer(event.bytes)) {
                    // Remaining events stay in the engine until the next processing pass.
                    engine.feedEof()      // очередь не приняла сообщение —
                    return                // автомату сообщаем EOF
                }
                is Iap2LinkEngine.Event.Dead -> {
                    // A Dead event without a reason closes the channel with no failure.
                    finishLocked(event.reason?.let { IOException(it) })
                    signalReadyLocked()
                    return
                }
            }
        }
    }

    private fun drainOutputLocked() {
        val out = engine.takeOutput()
        if (out.isEmpty()) return
        dumpOutbound(out)
        try {
            stream.write(out)
        } catch (error: IOException) {
            // Bytes already taken from the engine are not retried after a failed write.
            finishLocked(error)
        }
        signalReadyLocked()
    }

    private fun dumpOutbound(bytes: ByteArray) {
        if (txDumpBudget <= 0) return
        val chunk = bytes.copyOf(minOf(bytes.size, txDumpBudget))
        log("RAW tx: ${chunk.joinToString(" ") { "%02x".format(it) }}")
        txDumpBudget -= chunk.size
    }

    private fun signalReadyLocked() {
        // Counts down only once, and only after the engine state is NORMAL.
        if (readySignalled || engine.state != Iap2LinkEngine.State.NORMAL) return
        readySignalled = true
        readyLatch.countDown()
    }

    private fun finish(reason: String?) = synchronized(lock) {
        finishLocked(reason?.let { IOException(it) })
    }

    private fun finishLocked(failure: IOException?) {
        // Idempotent: only the first call closes the channel and logs.
        if (terminated) return
        terminated = true
        // Wake order: recvControl via POISON, awaitReady via the latch, the pacer via notifyAll.
        // Closing the stream unblocks the reader.
        controls.offer(POISON)
        readyLatch.countDown()
        lock.notifyAll()
        runCatching { stream.close() }
        if (failure != null) log("LINK closed: ${failure.message}") else log("LINK closed")
    }

    // Monotonic clock, so wall-clock changes do not shift engine deadlines.
    private fun nowMillis(): Long = System.nanoTime() / 1_000_000

    private companion object {
        val POISON = ByteArray(0)
        const val PACER_POLL_MILLIS = 20L

        /** Сколько первых заголовков кадров логируется в каждую сторону. */
        const val FRAME_LOG_LIMIT = 40

        /** Сколько первых marker'ов пира логируется. */
        const val MARKER_LOG_LIMIT = 5

        /** Сколько первых сырых байт RX попадает в дамп. */
        const val RAW_DUMP_LIMIT = 4096

        /** Сколько первых сырых байт TX попадает в дамп. */
        const val RAW_DUMP_LIMIT_TX = 4096
    }
}
