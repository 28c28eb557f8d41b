// STAND-IN for the vending machine controller / card terminal on the far end of the MDB serial
// link. It opens one end of a pty pair (made by socat, see PtyPair) and speaks the frame format of
// RawMdbMonitor: STX, length (hi, lo), cmd, 0, sn, data, ETX, CRC-16 (0xA001, init 0xFFFF, hi, lo).
// Every request is acked with cmd 0x85 and the same sn, carrying {"OPT":4,"OPTSTA":s} where s is
// 0 idle, 1 payment in progress, 2 transaction just closed. A payment stays in progress until the
// run or a test calls approve() or decline(); the outcome is then reported unsolicited as
// {"CARD":3|4,"CPAY":0|n,"SLNUM":slot,"AMOUNT":amount}.
package com.ixvivo.standin

import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.concurrent.CopyOnWriteArrayList

class VmcTerminalStandIn(devicePath: String) : AutoCloseable {
    private val input = FileInputStream(devicePath)
    private val output = FileOutputStream(devicePath)
    private val pending = ByteArrayOutputStream()
    @Volatile private var running = true
    private var sn = 0x80
    /** The requests received, as their JSON (or "CK=<n>" for a raw status query). */
    val received = CopyOnWriteArrayList<String>()
    @Volatile var optSta = 0
        private set
    @Volatile var paymentSlot: Int? = null
        private set
    @Volatile var paymentAmount: String? = null
        private set
    /** When set, cancels and status probes get no answer at all, as from a terminal that hangs. */
    @Volatile var silent = false

    private val reader = Thread {
        val buf = ByteArray(256)
        while (running) {
            val n = try { input.read(buf) } catch (_: Exception) { -1 }
            if (n <= 0) { if (running) Thread.sleep(10); continue }
            synchronized(pending) { pending.write(buf, 0, n) }
            drainFrames()
        }
    }.apply { isDaemon = true; start() }

    /** The customer's card is accepted: report success for the payment in progress. */
    fun approve(reportedAmount: String? = null) = finish(approved = true, reportedAmount)
    /** The customer's card is declined. */
    fun decline() = finish(approved = false, null)
    /** The terminal is power-cycled: no payment in progress, answering again. */
    fun reset() { paymentSlot = null; optSta = 0; silent = false }

    private fun finish(approved: Boolean, reportedAmount: String?) {
        val slot = paymentSlot ?: return
        val json = JSONObject().put("CARD", if (approved) 3 else 4).put("CPAY", if (approved) 0 else 5)
            .put("SLNUM", slot).put("AMOUNT", reportedAmount ?: paymentAmount ?: "")
        paymentSlot = null
        optSta = if (approved) 1 else 0 // after approval the terminal waits for the vend report
        send(0x06, nextSn(), json.toString())
    }

    private fun drainFrames() {
        while (true) {
            val frame = synchronized(pending) {
                val bytes = pending.toByteArray()
                val start = bytes.indexOf(0x02.toByte())
                if (start < 0 || bytes.size - start < 6) return
                val len = ((bytes[start + 1].toInt() and 0xFF) shl 8) or (bytes[start + 2].toInt() and 0xFF)
                if (bytes.size - start < len + 6) return
                pending.reset()
                pending.write(bytes, start + len + 6, bytes.size - start - len - 6)
                bytes.copyOfRange(start, start + len + 6)
            }
            val len = frame.size - 6
            if (crc16(frame.copyOfRange(0, frame.size - 2)) != (((frame[frame.size - 2].toInt() and 0xFF) shl 8) or (frame[frame.size - 1].toInt() and 0xFF))) {
                continue // a corrupt frame gets no answer
            }
            val cmd = frame[3].toInt() and 0xFF
            val reqSn = frame[5].toInt() and 0xFF
            val data = frame.copyOfRange(6, 3 + len)
            handle(cmd, reqSn, data)
        }
    }

    private fun handle(cmd: Int, reqSn: Int, data: ByteArray) {
        val text = String(data, Charsets.UTF_8)
        if (!text.trimStart().startsWith("{")) {
            // raw status query / keepalive: one byte CK
            received.add("CK=${data.firstOrNull()?.toInt() ?: -1}")
            send(0x80, reqSn, status())
            return
        }
        received.add(text)
        val req = JSONObject(text)
        if (req.has("CK")) { send(0x80, reqSn, status()); return }
        // a request that carries OPTSTA is a status probe, whatever its OPTTYPE
        when (if (req.has("OPTSTA")) -1 else req.optInt("OPTTYPE", -1)) {
            0 -> { // start card payment
                paymentSlot = req.optInt("SLNUM")
                paymentAmount = req.optString("AMOUNT")
                optSta = 1
                send(0x85, reqSn, status())
            }
            1 -> { optSta = 0; send(0x85, reqSn, status()) } // vend success reported: transaction done
            3 -> { // cancel
                if (silent) return
                if (paymentSlot != null) { paymentSlot = null; optSta = 2 }
                send(0x85, reqSn, status())
            }
            else -> { // status probe
                if (silent) return
                send(0x85, reqSn, status())
                if (optSta == 2) optSta = 0
            }
        }
    }

    private fun status() = JSONObject().put("OPT", 4).put("OPTSTA", optSta).toString()

    private fun nextSn(): Int { sn = (sn + 1) and 0xFF; return sn }

    @Synchronized
    private fun send(cmd: Int, frameSn: Int, json: String) {
        val data = json.toByteArray(Charsets.UTF_8)
        val out = ByteArrayOutputStream()
        val len = 3 + data.size
        out.write(0x02); out.write((len shr 8) and 0xFF); out.write(len and 0xFF)
        out.write(cmd); out.write(0); out.write(frameSn); out.write(data); out.write(0x03)
        val crc = crc16(out.toByteArray())
        out.write((crc shr 8) and 0xFF); out.write(crc and 0xFF)
        try { output.write(out.toByteArray()); output.flush() } catch (_: Exception) {}
    }

    private fun crc16(bytes: ByteArray): Int {
        var crc = 0xFFFF
        for (b in bytes) {
            crc = crc xor (b.toInt() and 0xFF)
            repeat(8) { crc = if (crc and 1 != 0) (crc shr 1) xor 0xA001 else crc shr 1 }
        }
        return crc and 0xFFFF
    }

    override fun close() {
        running = false
        try { input.close() } catch (_: Exception) {}
        try { output.close() } catch (_: Exception) {}
    }
}

/** A linked pair of ptys from socat: the app opens [appEnd], the terminal stand-in [terminalEnd]. */
class PtyPair(dir: File) : AutoCloseable {
    val appEnd = File(dir, "mdb-app").absolutePath
    val terminalEnd = File(dir, "mdb-vmc").absolutePath
    private val process: Process

    init {
        dir.mkdirs()
        File(appEnd).delete(); File(terminalEnd).delete()
        process = ProcessBuilder("socat", "pty,raw,echo=0,link=$appEnd", "pty,raw,echo=0,link=$terminalEnd")
            .redirectErrorStream(true).redirectOutput(File(dir, "socat.log")).start()
        val end = System.currentTimeMillis() + 10_000
        while (!(File(appEnd).exists() && File(terminalEnd).exists())) {
            check(process.isAlive && System.currentTimeMillis() < end) { "socat did not make the pty pair" }
            Thread.sleep(20)
        }
    }

    override fun close() {
        process.destroy()
        process.waitFor()
    }
}
