package io.github.lantevik.carptocar.iap2

import java.io.ByteArrayOutputStream

/** 手机声明的发送侧在飞消息上限。 */
private const val PHONE_DECLARED_MAX_OUTGOING = 127

/**
 * Sans-IO iAP2 link engine: framing (16-bit length, additive checksums, seq/ack ring),
 * the SYNCHRONIZATION exchange, acknowledgement and retransmission windows, and reset
 * semantics. Callers feed inbound bytes, take outbound bytes and poll events; Control-session
 * payloads are delivered as [Event.Control].
 *
 * States: IDLE -> NEGOTIATING -> NORMAL -> DEAD. Control-session data is only delivered once
 * negotiation has completed.
 */
class Iap2LinkEngine(
    private val maxOutgoing: Int = 4,
    private val retransmissionTimeoutMillis: Long = 4000,
    private val maxRetransmissions: Int = 4,
) {
    enum class State { IDLE, NEGOTIATING, NORMAL, DEAD }

    sealed class Event {
        class Control(val bytes: ByteArray) : Event()
        class Dead(val reason: String?) : Event()
    }

    data class SessionDescriptor(val id: Int, val kind: Int, val version: Int)

    data class SynchronizationPayload(
        val maxOutgoing: Int,
        val maxLength: Int,
        val retransmissionTimeoutMillis: Int,
        val acknowledgementTimeoutMillis: Int,
        val maxRetransmissions: Int,
        val maxAcknowledgements: Int,
        val sessions: List<SessionDescriptor>,
    ) {
        fun encode(): ByteArray {
            val out = ByteArrayOutputStream(10 + sessions.size * 3)
            // ByteArrayOutputStream.write(Int) keeps only the low 8 bits, so one-byte fields above
            // 255 are truncated.
            out.write(SYNCHRONIZATION_VERSION); out.write(maxOutgoing)
            writeU16(out, maxLength); writeU16(out, retransmissionTimeoutMillis)
            writeU16(out, acknowledgementTimeoutMillis)
            out.write(maxRetransmissions); out.write(maxAcknowledgements)
            for (session in sessions) { out.write(session.id); out.write(session.kind); out.write(session.version) }
            return out.toByteArray()
        }

        companion object {
            fun decode(bytes: ByteArray): SynchronizationPayload? {
                // A payload must hold the 10 fixed bytes and version 1; trailing bytes short of a
                // full triple are ignored.
                if (bytes.size < 10 || u8(bytes[0]) != SYNCHRONIZATION_VERSION) return null
                val sessions = mutableListOf<SessionDescriptor>()
                var offset = 10
                while (offset + 3 <= bytes.size) {
                    sessions.add(SessionDescriptor(u8(bytes[offset]), u8(bytes[offset + 1]), u8(bytes[offset + 2])))
                    offset += 3
                }
                return SynchronizationPayload(
                    maxOutgoing = u8(bytes[1]), maxLength = readU16(bytes, 2),
                    retransmissionTimeoutMillis = readU16(bytes, 4),
                    acknowledgementTimeoutMillis = readU16(bytes, 6),
                    maxRetransmissions = u8(bytes[8]), maxAcknowledgements = u8(bytes[9]),
                    sessions = sessions,
                )
            }
        }
    }

    private class Packet(
        var sequence: Int,
        val payload: ByteArray,
        var retransmissions: Int = 0,
        var deadlineMillis: Long = 0,
        val awaitAck: Boolean = true,
    )

    var state: State = State.IDLE
        private set
    val isDead: Boolean get() = state == State.DEAD
    var peerSynchronization: SynchronizationPayload? = null
        private set

    /** Adopt and echo an initial peer SYNCHRONIZATION in any state, and let it complete negotiation. */
    var echoFirst: Boolean = false

    /** Our send window; becomes the maxOutgoing advertised in our echo. */
    private var declaredMaxOutgoing: Int = maxOutgoing

    /** Accept an initial peer SYNCHRONIZATION while already in NORMAL. */
    @Volatile
    var acceptPeerResyncInNormal: Boolean = false
    private var adoptedSynchronization: SynchronizationPayload? = null
    private var adoptedPeerControlSessionId: Int? = null
    private var lastEchoPeerSequence: Int? = null
    private var lastEchoOwnSequence: Int = 0

    var onUnknownSessionData: ((sessionId: Int, length: Int) -> Unit)? = null
    var onEaData: ((ByteArray) -> Unit)? = null
    var onFrameReceived: ((control: Int, sequence: Int, ack: Int, session: Int, length: Int) -> Unit)? = null
    var onMarkerReceived: (() -> Unit)? = null
    var onFrameSent: ((control: Int, sequence: Int, ack: Int, session: Int, payloadLength: Int) -> Unit)? = null
    var onSynchronizationEchoSent: (() -> Unit)? = null
    var onPeerSynchronizationAdopted: ((SynchronizationPayload) -> Unit)? = null
    var receivedMarkerCount: Int = 0
        private set

    private val output = ByteArrayOutputStream()
    private val receive = ReceiveBuffer()
    private val pendingEvents = ArrayDeque<Event>()
    private val unacknowledged = ArrayList<Packet>()
    private val sendBacklog = ArrayDeque<Packet>()

    private var sentSequence = INITIAL_SEQUENCE
    private var lastSentAcknowledged: Int? = null
    private var lastReceivedInOrder = 0

    // Negotiation resend and retransmit deadlines.
    private var markerDeadline: Long? = null
    private var syncDeadline: Long? = null
    private var retransmitDeadline: Long? = null

    /** The peer's retransmission timeout if it advertised one, else ours, clamped to [MIN_RTO_MILLIS, MAX_RTO_MILLIS]. */
    private fun retransmissionDelayMillis(): Long =
        (peerRetransmissionTimeoutMillis ?: retransmissionTimeoutMillis).coerceIn(MIN_RTO_MILLIS, MAX_RTO_MILLIS)

    private var peerRetransmissionTimeoutMillis: Long? = null

    /** Begin negotiation as initiator: emit the marker and a SYNCHRONIZATION, both resent
     *  until negotiation completes. Only from IDLE. */
    fun start(nowMillis: Long) {
        if (state != State.IDLE) return
        // Recorded so an offer received later does not by itself complete negotiation.
        originatedSyn = true
        state = State.NEGOTIATING
        appendOutput(MARKER)
        markerDeadline = nowMillis + MARKER_RESEND_MILLIS
        sendSynchronization()
        syncDeadline = nowMillis + SYNC_RESEND_MILLIS
    }

    /** Like [start], but allowed in any state except DEAD. */
    fun initiate(nowMillis: Long) {
        if (state == State.DEAD) return
        originatedSyn = true
        // From NORMAL the state is kept. advanceTime then clears the new deadlines without
        // resending.
        if (state == State.IDLE) state = State.NEGOTIATING
        appendOutput(MARKER)
        markerDeadline = nowMillis + MARKER_RESEND_MILLIS
        sendSynchronization()
        syncDeadline = nowMillis + SYNC_RESEND_MILLIS
    }

    fun stopNegotiationRetries() {
        markerDeadline = null
        syncDeadline = null
    }

    /** Begin negotiation as responder: emit markers only; the peer's SYNCHRONIZATION is
     *  answered in processFrame. */
    fun startResponder(nowMillis: Long) {
        if (state != State.IDLE) return
        state = State.NEGOTIATING
        appendOutput(MARKER)
        markerDeadline = nowMillis + MARKER_RESEND_MILLIS
    }

    /** Enter negotiation without emitting anything. */
    fun enterNegotiating() { if (state == State.IDLE) state = State.NEGOTIATING }

    /** Append a single link marker to the output. */
    fun sendMarker(): Boolean = appendOutput(MARKER)

    /** Parse inbound bytes, processing every complete marker and frame. */
    fun feed(bytes: ByteArray, nowMillis: Long) {
        if (state == State.DEAD) return
        var offset = 0
        while (offset < bytes.size && state != State.DEAD) {
            val capacity = receive.remainingCapacity()
            // Capacity is zero only when a buffered partial frame fills the whole buffer. A frame
            // that large cannot complete, so the link dies.
            if (capacity == 0) { die("inbound frame exceeds limit"); return }
            val room = minOf(capacity, bytes.size - offset)
            receive.append(bytes, offset, room)
            offset += room
            // One append can complete several markers and frames. All of them are handled before
            // more bytes are copied in.
            while (parseAvailable(nowMillis) && state != State.DEAD) { /* drain complete frames */ }
        }
    }

    fun feedEof() { die(null) }

    /** Bytes to write to the wire; clears the pending output. */
    fun takeOutput(): ByteArray {
        val result = output.toByteArray()
        output.reset()
        return result
    }

    fun pollEvent(): Event? = if (pendingEvents.isEmpty()) null else pendingEvents.removeFirst()

    /** Earliest pending negotiation/retransmit deadline, or null. */
    fun nextDeadlineMillis(): Long? = listOfNotNull(markerDeadline, syncDeadline, retransmitDeadline).minOrNull()

    /** Time-based work: marker and SYNCHRONIZATION resends while negotiating, retransmits in NORMAL. */
    fun advanceTime(nowMillis: Long) {
        if (state == State.DEAD) return
        markerDeadline?.let {
            if (it <= nowMillis) {
                markerDeadline = null
                // Resends only while negotiating. Once NORMAL or DEAD, the deadline stays cleared.
                if (state == State.NEGOTIATING && appendOutput(MARKER)) markerDeadline = nowMillis + MARKER_RESEND_MILLIS
            }
        }
        syncDeadline?.let {
            if (it <= nowMillis) {
                syncDeadline = null
                if (state == State.NEGOTIATING) {
                    // Once a peer SYNCHRONIZATION has been adopted, acknowledge instead of advertising again.
                    if (adoptedSynchronization != null) sendAcknowledgement()
                    else sendSynchronization()
                    // The SYNCHRONIZATION and acknowledgement resends continue until
                    // completeNegotiationIfPending clears this deadline.
                    syncDeadline = nowMillis + SYNC_RESEND_MILLIS
                }
            }
        }
        retransmitDeadline?.let {
            if (it <= nowMillis) {
                retransmitDeadline = null
                if (state == State.NORMAL) retransmitDue(nowMillis)
            }
        }
    }

    /** Queue a Control-session payload for reliable, ordered delivery. */
    fun sendControl(bytes: ByteArray, nowMillis: Long, awaitAck: Boolean = true): Boolean {
        if (state == State.DEAD) return false
        // Before a peer SYNCHRONIZATION is known, the 16-bit maximum applies.
        val maxLength = peerSynchronization?.maxLength ?: 0xFFFF
        // One byte is reserved for the payload checksum. With 0xFFFF this allows 65525 payload
        // bytes.
        val available = maxLength - HEADER_BYTES - 1
        if (available <= 0 || bytes.size > available) {
            die("control payload ${bytes.size} exceeds negotiated limit $available")
            return false
        }
        // Sequence 0 is a placeholder; drainSendWindow assigns the real one. The copy keeps later
        // caller changes out of the queued packet.
        sendBacklog.add(Packet(0, bytes.copyOf(), awaitAck = awaitAck))
        // Outside NORMAL this only queues; completing negotiation drains the backlog.
        drainSendWindow(nowMillis)
        return true
    }

    private fun parseAvailable(nowMillis: Long): Boolean {
        // A link marker (0xFF 0x55 ...) is consumed whole; a matching partial prefix waits for more bytes.
        if (receive.size >= 2 && receive.get(0) == 0xFF.toByte() && receive.get(1) == 0x55.toByte()) {
            val available = minOf(receive.size, MARKER.size)
            val prefix = receive.peek(available)
            // A marker split across reads is matched on the bytes present so far; if they match,
            // parsing waits for the rest instead of skipping ahead.
            val markerPrefixMatches = prefix.indices.take(available).all { prefix[it] == MARKER[it] }
            if (markerPrefixMatches) {
                if (available < MARKER.size) return false
                receive.discard(MARKER.size)
                receivedMarkerCount += 1
                // The whole marker has been matched, so it is consumed here and never reaches the
                // frame scanner below.
                onMarkerReceived?.invoke()
                return true
            }
        }
        // Skip to the next frame start (0xFF 0x5A).
        while (receive.size >= 2 && (receive.get(0) != 0xFF.toByte() || receive.get(1) != 0x5A.toByte()))
            receive.discard(1)
        if (receive.size < HEADER_BYTES) return false
        val header = receive.peek(HEADER_BYTES)
        // Dropping one byte lets the scan loop look for the next 0xFF 0x5A inside the bad header.
        if (!checksumValid(header)) { receive.discard(1); return true } // header re-sync byte by byte
        val length = readU16(header, 2)
        // The length covers the header, so any value below 9 cannot be a frame.
        if (length < HEADER_BYTES) { receive.discard(1); return true }  // impossible length → resync
        if (receive.size < length) return false
        val frame = receive.take(length)
        val payload = frame.copyOfRange(HEADER_BYTES, frame.size)
        // Bad payload checksum: drop the whole frame.
        if (payload.isNotEmpty() && !checksumValid(payload)) return true
        processFrame(
            control = u8(frame[4]),
            sequence = u8(frame[5]),
            acknowledgement = u8(frame[6]),
            sessionId = u8(frame[7]),
            payload = if (payload.isEmpty()) null else payload.copyOf(payload.size - 1),
            nowMillis = nowMillis,
        )
        return true
    }

    private fun processFrame(
        control: Int,
        sequence: Int,
        acknowledgement: Int,
        sessionId: Int,
        payload: ByteArray?,
        nowMillis: Long,
    ) {
        onFrameReceived?.invoke(control, sequence, acknowledgement, sessionId, payload?.size ?: 0)
        // Reset is terminal.
        if (control and CONTROL_RESET != 0) {
            die("peer sent reset"); return
        }
        if (control and CONTROL_SYNCHRONIZE != 0) {
            val sync = SynchronizationPayload.decode(payload ?: ByteArray(0))
            // A SYNCHRONIZATION without ACK is the peer's own offer; with ACK it echoes ours.
            val initial = control and CONTROL_ACKNOWLEDGEMENT == 0
            val eligible = state == State.NEGOTIATING || (acceptPeerResyncInNormal && state == State.NORMAL)
            when {
                // echoFirst lets an offer be adopted even in IDLE, or in NORMAL without
                // acceptPeerResyncInNormal.
                sync != null && initial && (eligible || echoFirst) -> {
                    // Peer's offer: adopt it and answer with our echo.
                    val firstAdoption = adoptedSynchronization == null
                    peerSynchronization = sync
                    adoptPeerTimings(sync)
                    if (firstAdoption) adoptedSynchronization = sync
                    // The peer's kind-0 session id becomes the id for our outbound Control data
                    // and is accepted inbound alongside SESSION_CONTROL.
                    sync.sessions.firstOrNull { it.kind == 0 }?.let { adoptedPeerControlSessionId = it.id }
                    // Baseline for handleData, so the peer's next frame at sequence+1 has distance
                    // 1 and is accepted.
                    lastReceivedInOrder = sequence
                    sendSynchronizationEcho(sync, sequence)
                    if (firstAdoption) onPeerSynchronizationAdopted?.invoke(sync)
                    // Complete here only when echoing first or when we never sent our own offer.
                    if (echoFirst || !originatedSyn) completeNegotiationIfPending(nowMillis)
                }
                // Only the first echo is adopted. Later echoes fall through, but their ACK bit is
                // still handled below.
                sync != null && !initial && adoptedSynchronization == null && state == State.NEGOTIATING -> {
                    // Peer's echo of our offer: adopt it and complete negotiation.
                    peerSynchronization = sync
                    adoptedSynchronization = sync
                    adoptPeerTimings(sync)
                    sync.sessions.firstOrNull { it.kind == 0 }?.let { adoptedPeerControlSessionId = it.id }
                    lastReceivedInOrder = sequence
                    completeNegotiationIfPending(nowMillis)
                }
            }
        }
        // Extended acknowledgement runs before the plain one, so a frame with both bits
        // retransmits before pruning.
        if (control and CONTROL_EXTENDED_ACKNOWLEDGEMENT != 0) handleExtendedAcknowledgement(acknowledgement, nowMillis)
        if (control and CONTROL_ACKNOWLEDGEMENT != 0) handleAcknowledgement(acknowledgement, nowMillis)
        // Only plain acknowledged data frames deliver payloads. Control-session data completes
        // negotiation and is delivered; EA data goes to onEaData; anything else is reported.
        if (payload != null && control and CONTROL_ACKNOWLEDGEMENT != 0 &&
            control and (CONTROL_SYNCHRONIZE or CONTROL_EXTENDED_ACKNOWLEDGEMENT) == 0
        ) {
            val adopted = adoptedPeerControlSessionId
            if (sessionId != SESSION_CONTROL && sessionId != adopted) {
                val eaHandler = onEaData
                if (sessionId == SESSION_EA && eaHandler != null) {
                    // EA data shares the link's sequence space: it moves lastReceivedInOrder, so the
                    // ack covers it, and a resent copy of the last frame is only re-acknowledged.
                    if (sequence != lastReceivedInOrder) eaHandler(payload)
                    lastReceivedInOrder = sequence
                    sendAcknowledgement()
                    return
                }
                reportUnknownSessionData(sessionId, payload.size)
                return
            }
            completeNegotiationIfPending(nowMillis)
            handleData(sequence, payload)
        }
    }

    private fun completeNegotiationIfPending(nowMillis: Long) {
        if (state == State.NEGOTIATING && peerSynchronization != null) {
            state = State.NORMAL
            markerDeadline = null
            syncDeadline = null
            drainSendWindow(nowMillis)
        }
    }

    private fun reportUnknownSessionData(sessionId: Int, length: Int) {
        // Only the first five drops are reported; later ones are counted silently.
        if (++unknownSessionDropped <= 5) onUnknownSessionData?.invoke(sessionId, length)
    }

    private var unknownSessionDropped = 0

    private var originatedSyn = false

    /** The peer's parameters with our maxOutgoing of 127, which also bounds our send window. */
    private fun ownSyncOf(peer: SynchronizationPayload): SynchronizationPayload =
        peer.copy(maxOutgoing = PHONE_DECLARED_MAX_OUTGOING).also { declaredMaxOutgoing = PHONE_DECLARED_MAX_OUTGOING }

    /** Answer a peer SYNCHRONIZATION with SYN+ACK; a repeated peer sequence reuses our previous echo sequence. */
    private fun sendSynchronizationEcho(sync: SynchronizationPayload, peerSequence: Int) {
        // A resent peer SYNCHRONIZATION gets the same echo sequence, so repeats do not consume
        // sequence numbers.
        if (lastEchoPeerSequence != peerSequence) {
            lastEchoOwnSequence = nextSequence(sentSequence)
            sentSequence = lastEchoOwnSequence
            writePacket(ownSyncOf(sync).encode(), lastEchoOwnSequence, CONTROL_SYNCHRONIZE or CONTROL_ACKNOWLEDGEMENT, 0)
            lastEchoPeerSequence = peerSequence
            onSynchronizationEchoSent?.invoke()
        } else {
            writePacket(ownSyncOf(sync).encode(), lastEchoOwnSequence, CONTROL_SYNCHRONIZE or CONTROL_ACKNOWLEDGEMENT, 0)
            onSynchronizationEchoSent?.invoke()
        }
    }

    /** Use the peer's advertised retransmission timeout when positive; otherwise keep our default. */
    private fun adoptPeerTimings(sync: SynchronizationPayload) {
        peerRetransmissionTimeoutMillis = sync.retransmissionTimeoutMillis.toLong().takeIf { it > 0 }
    }

    private fun handleExtendedAcknowledgement(acknowledgement: Int, nowMillis: Long) {
        // Retransmit the packet the peer names, or the unacknowledged one nearest to it.
        completeNegotiationIfPending(nowMillis)
        drainSendWindow(nowMillis)
        // Falls back to the unacknowledged packet with the smallest forward distance from the
        // named sequence.
        val packet = unacknowledged.firstOrNull { it.sequence == acknowledgement }
            ?: unacknowledged.minByOrNull { sequenceDistance(it.sequence, acknowledgement) }
            ?: return
        // Extended-acknowledgement resends count against the same maxRetransmissions limit as
        // timer resends.
        packet.retransmissions += 1
        if (packet.retransmissions > maxRetransmissions) {
            die("packet ${packet.sequence} not acknowledged"); return
        }
        packet.deadlineMillis = nowMillis + retransmissionDelayMillis()
        writePacket(packet.payload, packet.sequence, CONTROL_ACKNOWLEDGEMENT, controlSessionId())
        retransmitDeadline = unacknowledged.minOfOrNull { it.deadlineMillis }
    }

    private fun handleAcknowledgement(acknowledgement: Int, nowMillis: Long) {
        completeNegotiationIfPending(nowMillis)
        lastSentAcknowledged = acknowledgement
        val tolerance = (peerSynchronization?.maxOutgoing ?: maxOutgoing) + ACK_SLACK
        // Relative-distance acceptance across the sequence wrap: packets within the window
        // after the acknowledgement are still in flight; everything else is acknowledged.
        unacknowledged.removeAll { val d = sequenceDistance(it.sequence, acknowledgement); d !in 1..tolerance }
        retransmitDeadline = unacknowledged.minOfOrNull { it.deadlineMillis }
        drainSendWindow(nowMillis)
    }

    private fun handleData(sequence: Int, payload: ByteArray) {
        // Duplicate (distance 0) or beyond the ack window → re-ack only; otherwise accept
        // and emit the Control payload.
        val distance = sequenceDistance(sequence, lastReceivedInOrder)
        val tolerance = peerSynchronization?.maxOutgoing ?: maxOutgoing
        // Any sequence 1..tolerance+ACK_SLACK ahead is accepted and becomes the new
        // lastReceivedInOrder, even when it skips numbers.
        if (distance != 0 && distance <= tolerance + ACK_SLACK) {
            lastReceivedInOrder = sequence
            // Events pile up until pollEvent drains them; at 256 queued the link dies instead of
            // growing without bound.
            if (pendingEvents.size >= 256) { die("event queue overflow"); return }
            pendingEvents.add(Event.Control(payload))
            sendAcknowledgement()
        } else {
            sendAcknowledgement() // duplicate or out-of-window: re-acknowledge
        }
    }

    private fun drainSendWindow(nowMillis: Long) {
        if (state != State.NORMAL) return
        while (sendBacklog.isNotEmpty()) {
            val packet = sendBacklog.first()
            val declared = peerSynchronization
            // Never more outstanding than the peer's own maxOutgoing, which its acknowledgements allow for.
            val windowSize = minOf(declaredMaxOutgoing, declared?.maxOutgoing ?: declaredMaxOutgoing)
            // Stop while a full window is outstanding beyond the peer's last acknowledgement.
            lastSentAcknowledged?.let { if (sequenceDistance(sentSequence, it) >= windowSize) return }
            sendBacklog.removeFirst()
            sentSequence = nextSequence(sentSequence)
            packet.sequence = sentSequence
            packet.deadlineMillis = nowMillis + retransmissionDelayMillis()
            writePacket(packet.payload, packet.sequence, CONTROL_ACKNOWLEDGEMENT, controlSessionId())
            if (packet.awaitAck) {
                if (declared != null && declared.maxRetransmissions <= 0) {
                    // Peer allows no retransmissions: treat the packet as acknowledged.
                    lastSentAcknowledged = sentSequence
                } else {
                    unacknowledged.add(packet)
                    retransmitDeadline = unacknowledged.minOf { it.deadlineMillis }
                }
            }
        }
    }

    private fun controlSessionId(): Int = adoptedPeerControlSessionId ?: SESSION_CONTROL

    private fun retransmitDue(nowMillis: Long) {
        // One packet per timer expiry: the one with the earliest deadline. The others are
        // rescheduled by the next deadline.
        val packet = unacknowledged.minByOrNull { it.deadlineMillis } ?: return
        packet.deadlineMillis = nowMillis + retransmissionDelayMillis()
        packet.retransmissions += 1
        if (packet.retransmissions > maxRetransmissions) { die("packet ${packet.sequence} not acknowledged"); return }
        writePacket(packet.payload, packet.sequence, CONTROL_ACKNOWLEDGEMENT, controlSessionId())
        retransmitDeadline = unacknowledged.minOfOrNull { it.deadlineMillis }
    }

    private fun sendSynchronization() {
        val payload = SynchronizationPayload(
            maxOutgoing = maxOutgoing,
            maxLength = 0xFFFF,
            retransmissionTimeoutMillis = retransmissionTimeoutMillis.toInt().coerceIn(0, 0xFFFF),
            acknowledgementTimeoutMillis = SYNC_RESEND_MILLIS.toInt(),
            maxRetransmissions = maxRetransmissions,
            maxAcknowledgements = 3,
            // Control (kind 0), EA (kind 2) and file-transfer (kind 1) sessions.
            sessions = listOf(
                SessionDescriptor(id = SESSION_CONTROL, kind = 0, version = 2),
                SessionDescriptor(id = SESSION_EA, kind = 2, version = 1),
                SessionDescriptor(id = SESSION_FILE_TRANSFER, kind = 1, version = 2),
            ),
        )
        // The SYNCHRONIZATION reuses the current sequence (initially 99) without advancing it, so
        // resends match, and the first data frame gets 100.
        writePacket(payload.encode(), sentSequence, CONTROL_SYNCHRONIZE, 0)
    }

    /**
     * Acknowledgements carry the current sequence and do not consume a new one.
     */
    private fun sendAcknowledgement() =
        writePacket(null, sentSequence, CONTROL_ACKNOWLEDGEMENT, 0)

    private fun writePacket(payload: ByteArray?, sequence: Int, control: Int, sessionId: Int) {
        if (state == State.DEAD) return
        onFrameSent?.invoke(control, sequence, lastReceivedInOrder, sessionId, payload?.size ?: 0)
        // Header, then payload followed by its checksum byte.
        val length = if (payload != null) HEADER_BYTES + payload.size + 1 else HEADER_BYTES
        val frame = ByteArray(length)
        frame[0] = 0xFF.toByte(); frame[1] = 0x5A.toByte()
        // Big-endian total length, header included.
        frame[2] = (length ushr 8).toByte(); frame[3] = length.toByte()
        frame[4] = control.toByte(); frame[5] = sequence.toByte()
        // Every outgoing frame piggybacks the last accepted inbound sequence as its
        // acknowledgement.
        frame[6] = lastReceivedInOrder.toByte(); frame[7] = sessionId.toByte()
        var sum = 0
        for (index in 0 until 8) sum += u8(frame[index])
        frame[8] = ((-sum) and 0xFF).toByte()
        if (payload != null) {
            payload.copyInto(frame, HEADER_BYTES)
            var payloadSum = 0
            for (b in payload) payloadSum += u8(b)
            frame[length - 1] = ((-payloadSum) and 0xFF).toByte()
        }
        appendOutput(frame)
    }

    /**
     * Idempotent. Unsent output and undelivered events are discarded, and Dead is left as the only
     * event.
     */
    private fun die(reason: String?) {
        if (state == State.DEAD) return
        state = State.DEAD
        markerDeadline = null; syncDeadline = null; retransmitDeadline = null
        output.reset()
        pendingEvents.clear()
        sendBacklog.clear()
        pendingEvents.add(Event.Dead(reason))
    }

    private fun appendOutput(bytes: ByteArray): Boolean {
        if (state == State.DEAD) return false
        output.write(bytes)
        return true
    }

    private class ReceiveBuffer {
        /**
         * Room for the largest 16-bit frame length plus slack.
         */
        private val bytes = ByteArray(0xFFFF + 8)
        private var head = 0
        private var tail = 0
        val size: Int get() = tail - head
        fun remainingCapacity(): Int {
            // Compaction moves unread bytes to the front, so capacity counts all free space, not
            // only the tail.
            compact()
            return bytes.size - tail
        }
        fun get(index: Int): Byte = bytes[head + index]
        fun append(source: ByteArray, offset: Int, length: Int) {
            source.copyInto(bytes, tail, offset, offset + length)
            tail += length
        }
        fun discard(length: Int) {
            head += length
            // Resetting to zero when empty avoids a later compaction copy.
            if (head == tail) { head = 0; tail = 0 }
        }
        fun peek(length: Int): ByteArray = bytes.copyOfRange(head, head + length)
        fun take(length: Int): ByteArray = peek(length).also { discard(length) }
        private fun compact() {
            if (head == 0) return
            if (head < tail) bytes.copyInto(bytes, 0, head, tail)
            tail -= head
            head = 0
        }
    }

    companion object {
        const val HEADER_BYTES = 9
        const val SESSION_CONTROL = 0x0A
        const val SESSION_EA = 0x0B
        const val SESSION_FILE_TRANSFER = 0x0C

        private const val CONTROL_RESET = 0x10
        private const val CONTROL_EXTENDED_ACKNOWLEDGEMENT = 0x20
        private const val CONTROL_KIND = 0x00
        private const val CONTROL_ACKNOWLEDGEMENT = 0x40
        private const val CONTROL_SYNCHRONIZE = 0x80

        private const val INITIAL_SEQUENCE = 99
        // Sequence-number leniency accepted beyond the advertised maxOutgoing.
        private const val ACK_SLACK = 10
        private const val SYNC_RESEND_MILLIS = 500L
        private const val MARKER_RESEND_MILLIS = 1000L
        /** Clamp for the retransmission timeout. */
        private const val MIN_RTO_MILLIS = 500L
        private const val MAX_RTO_MILLIS = 8_000L
        private const val SYNCHRONIZATION_VERSION = 1

        val MARKER = byteArrayOf(
            0xFF.toByte(), 0x55.toByte(), 0x02.toByte(), 0x00.toByte(), 0xEE.toByte(), 0x10.toByte(),
        )

        /**
         * Wraps 255 to 0.
         */
        private fun nextSequence(value: Int) = (value + 1) and 0xFF
        /**
         * Forward distance on the 8-bit ring. Example: sequence 2 after 250 gives (2 - 250) and
         * 0xFF = 8.
         */
        private fun sequenceDistance(sequence: Int, previous: Int) = (sequence - previous) and 0xFF
        private fun u8(value: Byte) = value.toInt() and 0xFF
        /**
         * The sender stores the negated sum, so a valid block sums to 0 mod 256. Example: bytes
         * summing to 0x1A3 carry checksum 0x5D, and 0x1A3 + 0x5D = 0x200.
         */
        private fun checksumValid(bytes: ByteArray) = bytes.sumOf { u8(it) }.and(0xFF) == 0
        private fun readU16(bytes: ByteArray, offset: Int) = (u8(bytes[offset]) shl 8) or u8(bytes[offset + 1])
        private fun writeU16(out: ByteArrayOutputStream, value: Int) {
            out.write(value ushr 8); out.write(value)
        }
    }
}
