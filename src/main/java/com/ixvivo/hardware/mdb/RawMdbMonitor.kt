/*
 * Drives one or two serial links to a vending controller, each read by its own thread that passes
 * every chunk to the link's raw buffer, the raw listeners, a throttled log and a frame parser that
 * cuts out STX-delimited, CRC-checked frames. Parsed frames are queued under the link's lock, so
 * the blocking senders can wait() for a reply with their request's sn, and optionally a command
 * byte and JSON, until a timeout passes. Any frame whose JSON has a CARD key is also handed to the
 * single Listener. start() must run first to open the ports and set the run flag; stop() clears
 * the flag, interrupts the threads, closes every handle and empties the buffers. Outbound frames
 * get an 8-bit running sn and a CRC-16 trailer in the same layout the parser checks.
 */
package com.ixvivo.hardware.mdb

import android.content.Context
import android.os.SystemClock
import android_serialport_api.SerialPort
import com.ixvivo.MachineInfoLogger
import com.ixvivo.config.AppConfig
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/**
 * Every field is shared process-wide, so there is at most one primary and one secondary link at a
 * time.
 */
object RawMdbMonitor {

    /**
     * Both callbacks run on the reader thread that parsed the frame and receive the frame's full
     * JSON text; slot and amount are null when the JSON lacks a usable value.
     */
    interface Listener {
        fun onCardPaymentSuccess(slotNo: Int?, amount: String?, rawJson: String)
        fun onCardPaymentFailure(slotNo: Int?, amount: String?, rawJson: String)
    }

    /**
     * Primary link handles, set by start() and nulled by stop(); the send methods read output
     * without taking the lock, and a null output makes them return failure.
     */
    private var port: SerialPort? = null
    private var output: OutputStream? = null
    private var input: InputStream? = null
    private var readerThread: Thread? = null
    /**
     * One flag for both reader loops: each loop ends when it goes false, and the blocking senders
     * refuse to write while it is false.
     */
    private val running = AtomicBoolean(false)
    /**
     * Guards buffer and parsedFrames and is the monitor senders wait on; the reader notifies it
     * after each chunk and after each queued frame.
     */
    private val lock = Object()
    /**
     * Collects each primary chunk under the lock; the senders and stop() replace it with a fresh
     * stream rather than clearing it.
     */
    private var buffer = ByteArrayOutputStream()
    private var listener: Listener? = null
    /**
     * Copy-on-write, so listeners can be added or removed while a reader thread iterates. Both
     * links call the same listeners, passing the reader's reused array with only the first length
     * bytes valid.
     */
    private val rawListeners = CopyOnWriteArrayList<(ByteArray, Int) -> Unit>()
    /** The parse buffers' size; no frame of this link is longer. */
    private const val MAX_FRAME_BYTES = 2048
    /**
     * Primary bytes not yet consumed as frames; only the primary reader thread touches it, which
     * is why it is not used under the lock.
     */
    private val parseBuffer = ArrayList<Byte>(MAX_FRAME_BYTES)
    /**
     * Decoded primary frames awaiting a sender, capped by trimParsedFrames with the oldest dropped
     * first.
     */
    private val parsedFrames = ArrayList<ParsedInboundFrame>(16)

    /**
     * Secondary link state mirrors the primary fields, with its own lock and queue; it stays null
     * when no distinct second path is configured.
     */
    private var secondaryPort: SerialPort? = null
    private var secondaryOutput: OutputStream? = null
    private var secondaryInput: InputStream? = null
    private var secondaryThread: Thread? = null
    private val secondaryLock = Object()
    private var secondaryBuffer = ByteArrayOutputStream()
    private val parseBufferSecondary = ArrayList<Byte>(MAX_FRAME_BYTES)
    private val parsedFramesSecondary = ArrayList<ParsedInboundFrame>(16)
    /**
     * Per-link throttle state for single zero-byte chunks: when one was last logged and how many
     * were skipped since.
     */
    private var lastSecondaryZeroNoiseLogAtMs: Long = 0L
    private var lastPrimaryZeroNoiseLogAtMs: Long = 0L
    private var suppressedSecondaryZeroNoiseCount: Int = 0
    private var suppressedPrimaryZeroNoiseCount: Int = 0

    fun setListener(newListener: Listener?) {
        listener = newListener
    }

    fun addRawListener(rawListener: (ByteArray, Int) -> Unit) {
        rawListeners.add(rawListener)
    }

    fun removeRawListener(rawListener: (ByteArray, Int) -> Unit) {
        rawListeners.remove(rawListener)
    }

    fun isRunning(): Boolean = running.get()

    /**
     * Opens the port named by the mdb_serial_path preference at 9600 baud and returns a status
     * line instead of throwing. A missing or blank path returns before anything is opened, and a
     * SerialPort exception ends up in the catch with its message.
     */
    fun start(context: Context): String {
        // A repeat call while running does nothing, so the port is never opened twice.
        if (running.get()) return "rawmdb: already running"
        return try {
            val prefs = context.getSharedPreferences("serial_prefs", Context.MODE_PRIVATE)
            val path = prefs.getString("mdb_serial_path", null)?.trim()?.ifBlank { null }
                ?: return "rawmdb: start failed (MDB port not configured)"
            val baudRate = 9600
            port = SerialPort(File(path), baudRate, 0)
            input = port?.inputStream
            output = port?.outputStream
            // Set before the thread starts, because readLoop checks this flag first and would
            // otherwise exit at once.
            running.set(true)
            readerThread = Thread { readLoop(path, baudRate) }
            readerThread?.start()
            // A secondary failure is logged inside startSecondaryIfNeeded and does not turn this
            // into a failed start.
            if (AppConfig.enableSecondaryRawMonitor) startSecondaryIfNeeded(context, path, baudRate)
            "rawmdb: started $path@$baudRate".also {
                MachineInfoLogger.log("RawMdb", it)
            }
        } catch (e: Exception) {
            "rawmdb: start failed (${e.message})".also {
                MachineInfoLogger.log("RawMdb", it)
            }
        }
    }

    /**
     * Handles that were never opened are null, so calling this without a prior start() still only
     * logs and returns the status.
     */
    fun stop(): String {
        // Cleared first so both loops see it on their next check.
        running.set(false)
        try { readerThread?.interrupt() } catch (_: Exception) {}
        readerThread = null
        try { secondaryThread?.interrupt() } catch (_: Exception) {}
        secondaryThread = null
        try { input?.close() } catch (_: Exception) {}
        try { output?.close() } catch (_: Exception) {}
        try { port?.close() } catch (_: Exception) {}
        try { secondaryInput?.close() } catch (_: Exception) {}
        try { secondaryOutput?.close() } catch (_: Exception) {}
        // Stream and port closes come after the reader threads are told to stop; a reader blocked
        // in read() then fails and, being interrupted, exits. Each close is wrapped on its own so
        // one failure cannot skip the rest.
        try { secondaryPort?.close() } catch (_: Exception) {}
        // Nulling the handles makes later send calls fail at once with false or null until the
        // next start().
        input = null
        output = null
        port = null
        secondaryInput = null
        secondaryOutput = null
        secondaryPort = null
        // Each reset runs under the matching lock so it cannot interleave with a reader or sender
        // using the same buffer and queue.
        synchronized(lock) {
            buffer = ByteArrayOutputStream()
            parsedFrames.clear()
        }
        synchronized(secondaryLock) {
            secondaryBuffer = ByteArrayOutputStream()
            parsedFramesSecondary.clear()
        }
        return "rawmdb: stopped".also { MachineInfoLogger.log("RawMdb", it) }
    }

    /**
     * Writes without waiting for a reply and without checking the run flag; returns false when no
     * port is open or the write throws.
     */
    fun send(bytes: ByteArray): Boolean {
        val out = output ?: return false
        return try {
            out.write(bytes)
            out.flush()
            MachineInfoLogger.log("RawMdb", "outbound len=${bytes.size} hex=${bytes.toHex()}")
            true
        } catch (e: Exception) {
            MachineInfoLogger.log("RawMdb", "outbound failed: ${e.message}")
            false
        }
    }

    /**
     * Writes a request and blocks the caller until the primary reader queues a frame with the same
     * sn, or timeoutMs passes. The write is done inside synchronized(lock) after clearing the
     * queue, so the reader cannot queue a reply before the clear. Returns the whole raw reply
     * frame, or null on timeout, missing port, stopped monitor or write error.
     */
    fun sendAndWait(bytes: ByteArray, timeoutMs: Long): ByteArray? {
        val out = output ?: run {
            MachineInfoLogger.log("RawMdb", "sendAndWait failed: output stream null")
            return null
        }
        if (!running.get()) {
            MachineInfoLogger.log("RawMdb", "sendAndWait failed: rawmdb not running")
            return null
        }
        // Null when the request is not a complete frame, and then any queued frame matches; for a
        // frame built with sn 7, this reads 7 from byte 5.
        val expectedSn = extractFrameSn(bytes)
        return try {
            synchronized(lock) {
                // Dropping earlier frames keeps an old reply that reuses the same sn from
                // answering this request.
                buffer = ByteArrayOutputStream()
                parsedFrames.clear()
                out.write(bytes)
                out.flush()
                MachineInfoLogger.log("RawMdb", "outbound len=${bytes.size} hex=${bytes.toHex()}")
                val parsed = waitForParsedFrame(
                    lock = lock,
                    frames = parsedFrames,
                    timeoutMs = timeoutMs,
                    expectedSn = expectedSn,
                    expectedCmd = null,
                    requireJson = false
                )
                parsed
            }
        } catch (e: Exception) {
            MachineInfoLogger.log("RawMdb", "sendAndWait failed: ${e.message}")
            null
        }
    }

    /**
     * Same flow as sendAndWait, but only a reply carrying a JSON object, and with expectedCmd
     * given only that command byte, is accepted; other frames with the matching sn stay queued.
     */
    fun sendAndWaitForJsonFrame(bytes: ByteArray, timeoutMs: Long, expectedCmd: Int? = null): ByteArray? {
        val out = output ?: run {
            MachineInfoLogger.log("RawMdb", "sendAndWaitForJsonFrame failed: output stream null")
            return null
        }
        if (!running.get()) {
            MachineInfoLogger.log("RawMdb", "sendAndWaitForJsonFrame failed: rawmdb not running")
            return null
        }
        val expectedSn = extractFrameSn(bytes)
        return try {
            synchronized(lock) {
                buffer = ByteArrayOutputStream()
                parsedFrames.clear()
                out.write(bytes)
                out.flush()
                MachineInfoLogger.log("RawMdb", "outbound len=${bytes.size} hex=${bytes.toHex()}")
                val parsed = waitForParsedFrame(
                    lock = lock,
                    frames = parsedFrames,
                    timeoutMs = timeoutMs,
                    expectedSn = expectedSn,
                    expectedCmd = expectedCmd,
                    requireJson = true
                )
                parsed
            }
        } catch (e: Exception) {
            MachineInfoLogger.log("RawMdb", "sendAndWaitForJsonFrame failed: ${e.message}")
            null
        }
    }

    /**
     * Secondary-link form of sendAndWait, using that link's own lock and queue but the shared run
     * flag.
     */
    fun sendAndWaitSecondary(bytes: ByteArray, timeoutMs: Long): ByteArray? {
        val out = secondaryOutput ?: run {
            MachineInfoLogger.log("RawMdb2", "sendAndWait failed: secondary output null")
            return null
        }
        if (!running.get()) {
            MachineInfoLogger.log("RawMdb2", "sendAndWait failed: rawmdb not running")
            return null
        }
        val expectedSn = extractFrameSn(bytes)
        return try {
            synchronized(secondaryLock) {
                secondaryBuffer = ByteArrayOutputStream()
                parsedFramesSecondary.clear()
                out.write(bytes)
                out.flush()
                MachineInfoLogger.log("RawMdb2", "outbound len=${bytes.size} hex=${bytes.toHex()}")
                waitForParsedFrame(
                    lock = secondaryLock,
                    frames = parsedFramesSecondary,
                    timeoutMs = timeoutMs,
                    expectedSn = expectedSn,
                    expectedCmd = null,
                    requireJson = false
                )
            }
        } catch (e: Exception) {
            MachineInfoLogger.log("RawMdb2", "sendAndWait failed: ${e.message}")
            null
        }
    }

    /**
     * Runs on the reader thread, reading up to 256 bytes at a time and passing each non-empty
     * chunk to onBytes; a read of zero or -1, including when input is null, sleeps 10 ms and tries
     * again.
     */
    private fun readLoop(portPath: String, baudRate: Int) {
        // Reused for every read, so a raw listener that keeps bytes past its call has to copy
        // them.
        val buffer = ByteArray(256)
        while (running.get()) {
            try {
                val read = input?.read(buffer) ?: -1
                if (read > 0) {
                    onBytes(buffer, read)
                } else {
                    Thread.sleep(10)
                }
            } catch (_: Exception) {
                // stop() interrupts the reader before closing the stream it may be blocked on;
                // the failed read then ends the loop here instead of in a sleep that throws.
                if (Thread.interrupted()) break
                Thread.sleep(50)
            }
        }
        MachineInfoLogger.log("RawMdb", "rawmdb: readLoop ended for $portPath@$baudRate")
    }

    /**
     * Opens a second port from the vmc_serial_path preference at the same baud rate, skipping it
     * when the path is unset, blank or the same as the primary, so one device is never opened
     * twice. Errors are only logged and leave the primary link running.
     */
    private fun startSecondaryIfNeeded(context: Context, primaryPort: String, baudRate: Int) {
        val prefs = context.getSharedPreferences("serial_prefs", Context.MODE_PRIVATE)
        val secondPort = prefs.getString("vmc_serial_path", null)?.trim()?.ifBlank { null } ?: return
        if (secondPort == primaryPort) return
        try {
            secondaryPort = SerialPort(File(secondPort), baudRate, 0)
            secondaryInput = secondaryPort?.inputStream
            secondaryOutput = secondaryPort?.outputStream
            secondaryThread = Thread { readLoopSecondary(secondPort, baudRate) }
            secondaryThread?.start()
            MachineInfoLogger.log("RawMdb", "rawmdb secondary started $secondPort@$baudRate")
        } catch (e: Exception) {
            MachineInfoLogger.log("RawMdb", "rawmdb secondary failed (${e.message})")
        }
    }

    /**
     * Same loop as readLoop, reading the secondary stream and feeding onSecondaryBytes.
     */
    private fun readLoopSecondary(portPath: String, baudRate: Int) {
        val buffer = ByteArray(256)
        while (running.get()) {
            try {
                val read = secondaryInput?.read(buffer) ?: -1
                if (read > 0) {
                    onSecondaryBytes(buffer, read)
                } else {
                    Thread.sleep(10)
                }
            } catch (_: Exception) {
                if (Thread.interrupted()) break
                Thread.sleep(50)
            }
        }
        MachineInfoLogger.log("RawMdb", "rawmdb: secondary readLoop ended for $portPath@$baudRate")
    }

    /**
     * Per chunk, in order: append to the raw buffer and wake waiters under the lock, call the raw
     * listeners, log, then append to parseBuffer and cut out every complete frame.
     */
    private fun onBytes(bytes: ByteArray, length: Int) {
        synchronized(lock) {
            buffer.write(bytes, 0, length)
            lock.notifyAll()
        }
        rawListeners.forEach { it(bytes, length) }
        logInboundBytes(tag = "RawMdb", bytes = bytes, length = length, isSecondary = false)
        for (i in 0 until length) {
            parseBuffer.add(bytes[i])
        }
        parseFrames()
    }

    /**
     * Raw listeners get secondary bytes through the same callback as primary bytes, with nothing
     * marking which link they came from.
     */
    private fun onSecondaryBytes(bytes: ByteArray, length: Int) {
        synchronized(secondaryLock) {
            secondaryBuffer.write(bytes, 0, length)
            secondaryLock.notifyAll()
        }
        rawListeners.forEach { it(bytes, length) }
        logInboundBytes(tag = "RawMdb2", bytes = bytes, length = length, isSecondary = true)
        for (i in 0 until length) {
            parseBufferSecondary.add(bytes[i])
        }
        parseFramesSecondary()
    }

    /**
     * Logs each chunk as hex, except that a chunk of exactly one 0x00 byte is logged at most once
     * per 5000 ms per link and otherwise only counted. Example: zero bytes at 0, 1000 and 6000 ms
     * are logged at 0, counted at 1000, and at 6000 a "suppressed 1" line comes before the new
     * entry.
     */
    private fun logInboundBytes(tag: String, bytes: ByteArray, length: Int, isSecondary: Boolean) {
        // Clamping keeps copyOf from throwing on a negative count or padding with zeros past the
        // array's end.
        val safeLength = length.coerceAtLeast(0).coerceAtMost(bytes.size)
        if (safeLength <= 0) return
        val payload = bytes.copyOf(safeLength)
        val isSingleZeroNoise = safeLength == 1 && payload[0].toInt() == 0
        if (isSingleZeroNoise) {
            val nowMs = SystemClock.elapsedRealtime()
            val shouldLog = if (isSecondary) {
                nowMs - lastSecondaryZeroNoiseLogAtMs >= 5000L
            } else {
                nowMs - lastPrimaryZeroNoiseLogAtMs >= 5000L
            }
            if (shouldLog) {
                flushSuppressedZeroNoise(tag, isSecondary)
                MachineInfoLogger.log(tag, "inbound len=1 hex=00 (noise)")
                if (isSecondary) {
                    lastSecondaryZeroNoiseLogAtMs = nowMs
                } else {
                    lastPrimaryZeroNoiseLogAtMs = nowMs
                }
            } else {
                if (isSecondary) {
                    suppressedSecondaryZeroNoiseCount++
                } else {
                    suppressedPrimaryZeroNoiseCount++
                }
            }
            return
        }
        // An ordinary chunk first reports the pending zero-byte count, so the log stays in arrival
        // order.
        flushSuppressedZeroNoise(tag, isSecondary)
        MachineInfoLogger.log(tag, "inbound len=$safeLength hex=${payload.toHex()}")
    }

    /**
     * Logs the given link's pending count and resets it; nothing is written when the count is
     * zero.
     */
    private fun flushSuppressedZeroNoise(tag: String, isSecondary: Boolean) {
        if (isSecondary) {
            if (suppressedSecondaryZeroNoiseCount > 0) {
                MachineInfoLogger.log(tag, "suppressed ${suppressedSecondaryZeroNoiseCount} repeated zero-byte noise packets")
                suppressedSecondaryZeroNoiseCount = 0
            }
        } else {
            if (suppressedPrimaryZeroNoiseCount > 0) {
                MachineInfoLogger.log(tag, "suppressed ${suppressedPrimaryZeroNoiseCount} repeated zero-byte noise packets")
                suppressedPrimaryZeroNoiseCount = 0
            }
        }
    }

    /**
     * Sends command 0x00 with a fresh sn, carrying either the JSON {"CK":ck} or a single data
     * byte, and waits on the chosen link for the reply with that sn. In the raw form toByte keeps
     * only the low 8 bits, so ck 300 (0x12C) sends 0x2C.
     */
    fun sendVmcQuery(ck: Int, useJson: Boolean, timeoutMs: Long = 1000L, targetSecondary: Boolean = false): ByteArray? {
        val sn = nextSn()
        val json = if (useJson) "{\"CK\":$ck}" else null
        val raw = if (useJson) null else byteArrayOf(ck.toByte())
        val frame = if (useJson) buildVmcFrame(0x00, sn, json) else buildVmcFrameRaw(0x00, sn, raw ?: ByteArray(0))
        return if (targetSecondary) sendAndWaitSecondary(frame, timeoutMs) else sendAndWait(frame, timeoutMs)
    }

    /**
     * Builds the same frame as sendVmcQuery but only writes it; the secondary branch does not
     * check the run flag and returns false on a null output or a write error.
     */
    fun sendVmcQueryNoWait(ck: Int, useJson: Boolean, targetSecondary: Boolean = false): Boolean {
        val sn = nextSn()
        val json = if (useJson) "{\"CK\":$ck}" else null
        val raw = if (useJson) null else byteArrayOf(ck.toByte())
        val frame = if (useJson) buildVmcFrame(0x00, sn, json) else buildVmcFrameRaw(0x00, sn, raw ?: ByteArray(0))
        return if (targetSecondary) {
            val out = secondaryOutput ?: return false
            try {
                out.write(frame)
                out.flush()
                MachineInfoLogger.log("RawMdb2", "outbound len=${frame.size} hex=${frame.toHex()}")
                true
            } catch (e: Exception) {
                false
            }
        } else {
            send(frame)
        }
    }

    /**
     * Tries each JSON body in order as command 0x05 with its own sn and the full timeout,
     * accepting only a JSON reply with command 0x85. The first match wins, so the worst case waits
     * twice timeoutMs before returning null.
     */
    fun sendPaymentStatusProbe(timeoutMs: Long = 1000L): ByteArray? {
        val jsonCandidates = listOf(
            "{\"OPT\":4,\"OPTSTA\":0}",
            "{\"OPT\":4,\"OPTTYPE\":0,\"OPTSTA\":0}"
        )
        for (json in jsonCandidates) {
            val frame = buildVmcFrame(0x05, nextSn(), json)
            val parsed = sendAndWaitForJsonFrame(frame, timeoutMs, expectedCmd = 0x85)
            if (parsed != null) return parsed
        }
        return null
    }

    /**
     * In parseBuffer a frame starts with STX 0x02, bytes 1 and 2 hold a big-endian length, and the
     * whole frame is length+6 bytes. Example: length 0x0010 means 22 bytes; with only 20 buffered
     * the method returns and waits for the next chunk. Each good frame is removed, queued for
     * senders, then handled.
     */
    private fun parseFrames() {
        // Six bytes is the smallest possible frame, so shorter input waits for more data.
        while (parseBuffer.size >= 6) {
            val start = parseBuffer.indexOf(0x02.toByte())
            if (start < 0) {
                // With no STX anywhere, no buffered byte can begin a frame, so all of them are
                // dropped.
                parseBuffer.clear()
                return
            }
            if (start > 0) {
                repeat(start) { parseBuffer.removeAt(0) }
            }
            // Bytes before the STX are dropped; the two length bytes must be present before the
            // length can be read.
            if (parseBuffer.size < 3) return
            val len = ((parseBuffer[1].toInt() and 0xFF) shl 8) or (parseBuffer[2].toInt() and 0xFF)
            val frameLen = len + 6
            // A length past MAX_FRAME_BYTES, or a whole frame whose CRC does not match, means the
            // STX was line noise: only that byte is dropped and parsing resyncs at the next STX.
            if (frameLen > MAX_FRAME_BYTES) { parseBuffer.removeAt(0); continue }
            if (parseBuffer.size < frameLen) return
            val frame = ByteArray(frameLen)
            for (i in 0 until frameLen) {
                frame[i] = parseBuffer[i]
            }
            if (!hasValidCrc(frame)) { parseBuffer.removeAt(0); continue }
            // The frame's bytes are consumed only once its CRC has matched.
            repeat(frameLen) { parseBuffer.removeAt(0) }
            // Frames whose packet is under 3 bytes are dropped, but their bytes are already
            // consumed, so parsing resumes at the next STX.
            val parsed = parseInboundFrame(frame, len) ?: continue
            // Queued and notified under the lock so a sender blocked in waitForParsedFrame
            // rescans; handleFrame then runs outside the lock.
            synchronized(lock) {
                parsedFrames.add(parsed)
                trimParsedFrames(parsedFrames)
                lock.notifyAll()
            }
            handleFrame(parsed)
        }
    }

    /**
     * Same parsing as parseFrames over the secondary buffer, queuing into the secondary list under
     * secondaryLock.
     */
    private fun parseFramesSecondary() {
        while (parseBufferSecondary.size >= 6) {
            val start = parseBufferSecondary.indexOf(0x02.toByte())
            if (start < 0) {
                parseBufferSecondary.clear()
                return
            }
            if (start > 0) {
                repeat(start) { parseBufferSecondary.removeAt(0) }
            }
            if (parseBufferSecondary.size < 3) return
            val len = ((parseBufferSecondary[1].toInt() and 0xFF) shl 8) or (parseBufferSecondary[2].toInt() and 0xFF)
            val frameLen = len + 6
            if (frameLen > MAX_FRAME_BYTES) { parseBufferSecondary.removeAt(0); continue }
            if (parseBufferSecondary.size < frameLen) return
            val frame = ByteArray(frameLen)
            for (i in 0 until frameLen) {
                frame[i] = parseBufferSecondary[i]
            }
            if (!hasValidCrc(frame)) { parseBufferSecondary.removeAt(0); continue }
            repeat(frameLen) { parseBufferSecondary.removeAt(0) }
            val parsed = parseInboundFrame(frame, len) ?: continue
            synchronized(secondaryLock) {
                parsedFramesSecondary.add(parsed)
                trimParsedFrames(parsedFramesSecondary)
                secondaryLock.notifyAll()
            }
            handleFrame(parsed, tag = "RawMdb2")
        }
    }

    /**
     * Logs every frame, then looks for a CARD key in its JSON. CARD 3 with CPAY 0 calls the
     * success callback; CARD 4, or CARD 3 with any other CPAY including a missing one read as -1,
     * calls the failure callback; any other CARD value is only logged. Exceptions from the JSON
     * parse or the listener are swallowed, so the reader thread keeps going.
     */
    private fun handleFrame(parsed: ParsedInboundFrame, tag: String = "RawMdb") {
        MachineInfoLogger.log(tag, "frame cmd=0x${parsed.cmd.toString(16)} sn=${parsed.sn} len=${parsed.len} json=${parsed.json ?: "none"}")
        val json = parsed.json ?: return
        try {
            val obj = JSONObject(json)
            if (obj.has("CARD")) {
                val card = obj.optInt("CARD", -1)
                val cpay = obj.optInt("CPAY", -1)
                // A missing or negative SLNUM becomes null, and a missing or blank AMOUNT becomes
                // null.
                val slot = obj.optInt("SLNUM", -1).takeIf { it >= 0 }
                val amount = obj.optString("AMOUNT", "").ifBlank { null }
                when {
                    card == 3 && cpay == 0 -> listener?.onCardPaymentSuccess(slot, amount, json)
                    card == 4 || (card == 3 && cpay != 0) -> listener?.onCardPaymentFailure(slot, amount, json)
                    else -> MachineInfoLogger.log(tag, "CARD status update (card=$card cpay=$cpay) - awaiting final result")
                }
            }
        } catch (_: Exception) {
        }
    }

    /**
     * The packet is the len bytes after the three header bytes: cmd at its index 0, sn at index 2
     * and data from index 3. Example: a 22-byte frame with len 16 gives packet bytes 3 to 18,
     * leaving ETX and both CRC bytes outside.
     */
    private fun parseInboundFrame(frame: ByteArray, len: Int): ParsedInboundFrame? {
        val packetEnd = 3 + len
        // With frameLen equal to len+6, packetEnd always stays inside the frames parseFrames
        // passes here.
        if (packetEnd >= frame.size) return null
        val packet = frame.copyOfRange(3, packetEnd)
        if (packet.size < 3) return null
        val cmd = packet[0].toInt() and 0xFF
        val sn = packet[2].toInt() and 0xFF
        val data = if (packet.size > 3) packet.copyOfRange(3, packet.size) else ByteArray(0)
        val json = extractJson(data)
        // The stored copy of the whole frame is what a waiting sender gets back.
        return ParsedInboundFrame(frame = frame.copyOf(), cmd = cmd, sn = sn, len = len, json = json)
    }

    /**
     * Decoded view of one inbound frame: the raw bytes handed to senders plus the fields used for
     * matching and dispatch.
     */
    private data class ParsedInboundFrame(
        val frame: ByteArray,
        val cmd: Int,
        val sn: Int,
        val len: Int,
        val json: String?
    )

    /**
     * Must be called while holding lock, because wait() needs the monitor; every caller enters
     * synchronized(lock) first. Removes and returns the first queued frame that passes every given
     * filter, with null filters matching anything, and otherwise waits out the remaining time,
     * rescanning after each wake-up. A timeoutMs of 0 or less returns null without scanning.
     */
    private fun waitForParsedFrame(
        lock: Object,
        frames: MutableList<ParsedInboundFrame>,
        timeoutMs: Long,
        expectedSn: Int?,
        expectedCmd: Int?,
        requireJson: Boolean
    ): ByteArray? {
        val deadline = SystemClock.elapsedRealtime() + timeoutMs
        while (SystemClock.elapsedRealtime() < deadline) {
            val idx = frames.indexOfFirst {
                (expectedSn == null || it.sn == expectedSn) &&
                    (expectedCmd == null || it.cmd == expectedCmd) &&
                    (!requireJson || it.json != null)
            }
            if (idx >= 0) {
                return frames.removeAt(idx).frame
            }
            val remaining = deadline - SystemClock.elapsedRealtime()
            if (remaining <= 0) return null
            // wait releases the monitor so the reader can queue frames, and it may return early,
            // which the loop handles by rescanning.
            lock.wait(remaining)
        }
        return null
    }

    /**
     * Keeps the newest 32 frames so unanswered traffic cannot grow the queue without limit; a 33rd
     * frame evicts the oldest.
     */
    private fun trimParsedFrames(frames: MutableList<ParsedInboundFrame>) {
        val maxFrames = 32
        while (frames.size > maxFrames) {
            frames.removeAt(0)
        }
    }

    /**
     * Reads the sn at offset 5 of a full outgoing frame, after STX, the two length bytes, cmd and
     * the zero byte. Returns null if the array is under 6 bytes, does not begin with 0x02, or is
     * shorter than its stated length plus 6.
     */
    private fun extractFrameSn(frame: ByteArray): Int? {
        if (frame.size < 6 || frame[0].toInt() != 0x02) return null
        val len = ((frame[1].toInt() and 0xFF) shl 8) or (frame[2].toInt() and 0xFF)
        val end = 6 + len
        if (frame.size < end) return null
        return frame[5].toInt() and 0xFF
    }

    /**
     * Decodes the data as UTF-8 and keeps the text from the first '{' to the last '}', ignoring
     * anything around them. Example: x{"A":1}y gives {"A":1}; it returns null when a brace is
     * missing or the last '}' does not come after the first '{'.
     */
    private fun extractJson(data: ByteArray): String? {
        if (data.isEmpty()) return null
        val text = try {
            String(data, Charsets.UTF_8)
        } catch (_: Exception) {
            return null
        }
        val start = text.indexOf('{')
        val end = text.lastIndexOf('}')
        return if (start in 0..(end - 1)) {
            text.substring(start, end + 1)
        } else {
            null
        }
    }

    /**
     * Shared by every frame builder on both links; the 8-bit wrap means sn runs 1 to 255, then 0,
     * so a reply can only be told apart within 256 requests.
     */
    private var snCounter: Int = 0

    private fun nextSn(): Int {
        snCounter = (snCounter + 1) and 0xFF
        return snCounter
    }

    /**
     * A null JSON body produces a frame with no data bytes.
     */
    private fun buildVmcFrame(cmd: Int, sn: Int, dataJson: String?): ByteArray {
        val dataBytes = dataJson?.toByteArray(Charsets.UTF_8) ?: ByteArray(0)
        return buildVmcFrameRaw(cmd, sn, dataBytes)
    }

    // Layout: STX, length (hi, lo), cmd, 0, sn, data, ETX, then CRC-16 (hi, lo) over all preceding bytes.
    private fun buildVmcFrameRaw(cmd: Int, sn: Int, dataBytes: ByteArray): ByteArray {
        // The length counts cmd, the zero byte and sn plus the data, so the whole frame is len+6
        // bytes, as the parser expects. Example: 8 data bytes give len 11 and a 17-byte frame.
        val len = 3 + dataBytes.size
        val out = ByteArrayOutputStream()
        out.write(0x02)
        out.write((len shr 8) and 0xFF)
        out.write(len and 0xFF)
        out.write(cmd and 0xFF)
        out.write(0x00)
        out.write(sn and 0xFF)
        if (dataBytes.isNotEmpty()) out.write(dataBytes)
        out.write(0x03)
        // The CRC covers everything written so far, STX through ETX, before the two CRC bytes are
        // added.
        val body = out.toByteArray()
        val crc = crc16(body)
        out.write((crc shr 8) and 0xFF)
        out.write(crc and 0xFF)
        return out.toByteArray()
    }

    // An inbound frame ends with the CRC-16 of everything before it, high byte first, as built.
    private fun hasValidCrc(frame: ByteArray): Boolean =
        crc16(frame.copyOfRange(0, frame.size - 2)) ==
            (((frame[frame.size - 2].toInt() and 0xFF) shl 8) or (frame[frame.size - 1].toInt() and 0xFF))

    // CRC-16 with initial value 0xFFFF and reflected polynomial 0xA001.
    private fun crc16(data: ByteArray): Int {
        // Each byte is xored into the low end of the register, then shifted out one bit at a time,
        // applying the polynomial whenever the dropped bit is 1.
        var crc = 0xFFFF
        data.forEach { b ->
            crc = crc xor (b.toInt() and 0xFF)
            repeat(8) {
                crc = if ((crc and 1) != 0) (crc shr 1) xor 0xA001 else (crc shr 1)
            }
        }
        return crc and 0xFFFF
    }

    /**
     * Space-separated uppercase hex for the log, for example bytes 0x02 and 0x0A become "02 0A".
     */
    private fun ByteArray.toHex(): String =
        joinToString(" ") { String.format("%02X", it) }
}
