/*
 * Sends card-payment commands to the vending controller as framed JSON over the raw MDB link. Each
 * public method starts a worker thread, builds an OPT 4 JSON payload, wraps it in buildVmcFrame
 * (header, sequence number, CRC16) and sends it through RawMdbMonitor, starting the monitor on
 * demand. Results reach the listener as a map with a "success" flag, or as a map holding only
 * "error" when an exception is thrown. startCardPayment caches each request by transId so that
 * cancelCardPayment can report its slot and amount. All calls draw sequence numbers from one
 * shared atomic counter.
 */
package com.ixvivo.hardware.payment

import android.content.Context
import com.ixvivo.MachineInfoLogger
import com.ixvivo.domain.model.PaymentRequest
import com.ixvivo.hardware.mdb.RawMdbMonitor
import com.ys.libvending.YsResultListener
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.ByteArrayOutputStream
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import javax.inject.Inject
import javax.inject.Singleton
import org.json.JSONObject

@Singleton
class MdbGatewayImpl @Inject constructor(
    @ApplicationContext private val appContext: Context,
) : MdbGateway {
    private val tag = "MdbGateway"
    /**
     * Filled by startCardPayment and read by cancelCardPayment; a concurrent map because every
     * call runs on its own thread.
     */
    private val requestByTransId = ConcurrentHashMap<String, PaymentRequest>()
    /**
     * nextSn advances this, so sequence numbers run 1, 2 … 255, 0, 1 and so on.
     */
    private val snCounter = AtomicInteger(0)

    /**
     * The request is cached on the caller's thread before the worker starts, so a cancel issued
     * right afterwards finds it. The payload is OPTTYPE 0 with the slot, a two-decimal amount and
     * PAYTIME from timeoutSeconds.
     */
    override fun startCardPayment(request: PaymentRequest, listener: YsResultListener) {
        requestByTransId[request.transId] = request
        // The blocking send runs here, so OnResult is invoked on this worker thread, not on the
        // caller's.
        Thread {
            try {
                val amount = formatAmountTwoDecimals(request.amount)
                val json =
                    "{" +
                        "\"OPT\":4," +
                        "\"OPTTYPE\":0," +
                        "\"SLNUM\":${request.slotNo}," +
                        "\"AMOUNT\":\"$amount\"," +
                        "\"PAYTIME\":${request.timeoutSeconds}," +
                        "\"SMVFLAG\":0" +
                        "}"
                val frame =
                    buildVmcFrame(
                        protocolId = 5,
                        sn = nextSn(),
                        dataJson = json,
                    )
                MachineInfoLogger.log(
                    tag,
                    "Raw card pay send attempt: slot=${request.slotNo} amount=$amount transId=${request.transId}",
                )
                // expectedId=133 (0x85 ACK).
                val response = sendRawFrameExpectingOptAck(frame, timeoutMs = 1500L)
                val respHex = response?.let { toHex(it) }
                MachineInfoLogger.log(
                    tag,
                    "Raw card pay sent: slot=${request.slotNo} amount=$amount transId=${request.transId} resp=${respHex ?: "none"}",
                )
                // Here success only means that some reply came back; its contents are not
                // inspected as cancelCardPayment does. respHex may be null.
                listener.OnResult(
                    hashMapOf(
                        "transId" to request.transId,
                        "amount" to amount,
                        "slotNo" to request.slotNo,
                        "respHex" to respHex,
                        "success" to (respHex != null),
                    ),
                )
            } catch (e: Exception) {
                MachineInfoLogger.log(tag, "Raw card pay failed: ${e.message}")
                // On an exception the map holds only "error", with no "success" key.
                listener.OnResult(hashMapOf("error" to (e.message ?: "unknown error")))
            }
        }.start()
    }

    /**
     * The OPTTYPE 3 payload carries no transaction id, slot or amount. The cached slot and amount,
     * defaulting to slot 1 and "1.00" for an unknown transId, therefore appear only in the log and
     * the result map.
     */
    override fun cancelCardPayment(transId: String, listener: YsResultListener) {
        Thread {
            try {
                val cached = requestByTransId[transId]
                val slotNo = cached?.slotNo ?: 1
                // cancel-pay payload keeps OPTTYPE=3 and PAYTIME=0.
                val cancelAmount = formatAmountTwoDecimals(cached?.amount ?: "1.00")
                var lastRespHex: String? = null
                var lastOptSta: Int? = null
                var success = false

                // Two attempts with 250 ms between them, stopping at the first reply that
                // isValidOptStaAck accepts. For example, no reply on attempt 1 and a valid ACK on
                // attempt 2 gives success true with that reply's hex and OPTSTA.
                for (attempt in 0 until 2) {
                    val json = "{\"OPT\":4,\"OPTTYPE\":3,\"PAYTIME\":0}"
                    // Each attempt gets a fresh sequence number.
                    val frame =
                        buildVmcFrame(
                            protocolId = 5,
                            sn = nextSn(),
                            dataJson = json,
                        )
                    MachineInfoLogger.log(
                        tag,
                        "Raw cancel pay send attempt ${attempt + 1}/2: transId=$transId slot=$slotNo amount=$cancelAmount",
                    )

                    // expectedId=133 (0x85 ACK).
                    val response = sendRawFrameExpectingOptAck(frame, timeoutMs = 1500L)
                    // Overwritten on every attempt, so after two failures the result describes
                    // only the second reply; an invalid reply still leaves its hex here, while
                    // lastOptSta becomes null.
                    lastRespHex = response?.let { toHex(it) }
                    lastOptSta = parseOptStaAck(response)
                    val validCancelAck = isValidOptStaAck(response)
                    MachineInfoLogger.log(
                        tag,
                        "Raw cancel pay response ${attempt + 1}/2: transId=$transId resp=${lastRespHex ?: "none"} validAck=$validCancelAck optSta=${lastOptSta ?: "null"}",
                    )
                    if (validCancelAck) {
                        success = true
                        break
                    }
                    // No pause after the final attempt.
                    if (attempt < 1) {
                        Thread.sleep(CANCEL_ACK_RETRY_DELAY_MS)
                    }
                }

                listener.OnResult(
                    hashMapOf<Any?, Any?>(
                        "transId" to transId,
                        "slotNo" to slotNo,
                        "amount" to cancelAmount,
                        "respHex" to lastRespHex,
                        "optSta" to lastOptSta,
                        "success" to success,
                    ).apply {
                        // A failed cancel carries both success false and an "error" text, unlike
                        // the exception path, which has no success key.
                        if (!success) {
                            this["error"] = "Invalid or missing cancel ACK"
                        }
                    },
                )
            } catch (e: Exception) {
                MachineInfoLogger.log(tag, "Raw cancel pay failed: ${e.message}")
                listener.OnResult(hashMapOf("error" to (e.message ?: "unknown error")))
            }
        }.start()
    }

    /**
     * Reports a completed payment as OPTTYPE 1 without PAYTIME. It uses sendRawFrameDirect, which
     * takes RawMdbMonitor.sendAndWait's reply instead of waiting for a 0x85 frame. Success again
     * means only that a reply arrived.
     */
    override fun reportCardPaymentSuccess(slotNo: Int, amount: String, listener: YsResultListener) {
        Thread {
            try {
                val amountText = formatAmountTwoDecimals(amount)
                val json =
                    "{" +
                        "\"OPT\":4," +
                        "\"OPTTYPE\":1," +
                        "\"SLNUM\":$slotNo," +
                        "\"AMOUNT\":\"$amountText\"," +
                        "\"SMVFLAG\":0" +
                        "}"
                val frame =
                    buildVmcFrame(
                        protocolId = 5,
                        sn = nextSn(),
                        dataJson = json,
                    )
                MachineInfoLogger.log(tag, "Raw pay success report send attempt: slot=$slotNo amount=$amountText")
                val response = sendRawFrameDirect(frame, timeoutMs = 1500L)
                val respHex = response?.let { toHex(it) }
                MachineInfoLogger.log(tag, "Raw pay success report sent: slot=$slotNo amount=$amountText resp=${respHex ?: "none"}")
                listener.OnResult(
                    hashMapOf(
                        "slotNo" to slotNo,
                        "amount" to amountText,
                        "respHex" to respHex,
                        "success" to (respHex != null),
                    ),
                )
            } catch (e: Exception) {
                MachineInfoLogger.log(tag, "Raw pay success report failed: ${e.message}")
                listener.OnResult(hashMapOf("error" to (e.message ?: "unknown error")))
            }
        }.start()
    }

    /**
     * Normalises an amount with the US locale so the separator is always a dot. " 7 " becomes
     * "7.00" and "3.5" becomes "3.50". Blank input becomes "1.00", and non-numeric text is
     * returned trimmed but otherwise unchanged.
     */
    private fun formatAmountTwoDecimals(raw: String): String {
        val trimmed = raw.trim()
        if (trimmed.isBlank()) return "1.00"
        val parsed = trimmed.toDoubleOrNull()
        if (parsed != null) {
            return String.format(Locale.US, "%.2f", parsed)
        }
        return trimmed
    }

    private fun nextSn(): Int {
        // updateAndGet makes the increment and the wrap at 256 a single atomic step across the
        // worker threads.
        return snCounter.updateAndGet { (it + 1) and 0xFF }
    }

    /**
     * Layout: 0x02, a big-endian two-byte length, protocolId, 0x00, sn, the UTF-8 JSON, 0x03, then
     * a big-endian CRC16. The length counts the three id bytes plus the data, so a 30-byte JSON
     * gives length 33 and a 39-byte frame, which is length + 6 as isValidOptStaAck expects.
     */
    private fun buildVmcFrame(protocolId: Int, sn: Int, dataJson: String?): ByteArray {
        val dataBytes = dataJson?.toByteArray(Charsets.UTF_8) ?: ByteArray(0)
        val payloadLen = 3 + dataBytes.size
        val frame = ByteArrayOutputStream()
        frame.write(0x02)
        frame.write((payloadLen shr 8) and 0xFF)
        frame.write(payloadLen and 0xFF)
        frame.write(protocolId and 0xFF)
        frame.write(0x00)
        frame.write(sn and 0xFF)
        if (dataBytes.isNotEmpty()) frame.write(dataBytes)
        frame.write(0x03)
        // The CRC covers everything from 0x02 through 0x03, taken before the CRC bytes are
        // appended.
        val bytes = frame.toByteArray()
        val crc = crc16(bytes)
        frame.write((crc shr 8) and 0xFF)
        frame.write(crc and 0xFF)
        return frame.toByteArray()
    }

    /**
     * CRC-16 with initial value 0xFFFF and reflected polynomial 0xA001, processed low bit first
     * with no final XOR (the Modbus variant).
     */
    private fun crc16(data: ByteArray): Int {
        var crc = 0xFFFF
        data.forEach { byteVal ->
            crc = crc xor (byteVal.toInt() and 0xFF)
            repeat(8) {
                crc = if ((crc and 0x0001) != 0) {
                    (crc shr 1) xor 0xA001
                } else {
                    crc shr 1
                }
            }
        }
        return crc and 0xFFFF
    }

    /**
     * If the monitor is still not running after start, nothing is sent and null is returned.
     */
    private fun sendRawFrameDirect(bytes: ByteArray, timeoutMs: Long): ByteArray? {
        if (!RawMdbMonitor.isRunning()) {
            RawMdbMonitor.start(appContext)
        }
        return if (RawMdbMonitor.isRunning()) RawMdbMonitor.sendAndWait(bytes, timeoutMs) else null
    }

    /**
     * Same lazy start as sendRawFrameDirect, but passes 0x85 as the frame id to wait for.
     */
    private fun sendRawFrameExpectingOptAck(bytes: ByteArray, timeoutMs: Long): ByteArray? {
        if (!RawMdbMonitor.isRunning()) {
            RawMdbMonitor.start(appContext)
        }
        return if (RawMdbMonitor.isRunning()) {
            RawMdbMonitor.sendAndWaitForJsonFrame(bytes, timeoutMs, 0x85)
        } else {
            null
        }
    }

    /**
     * Uppercase byte pairs separated by spaces, such as "02 00 21".
     */
    private fun toHex(bytes: ByteArray): String =
        bytes.joinToString(" ") { "%02X".format(it) }

    /**
     * Accepts a reply only if its size equals the declared length + 6, the first payload byte
     * (index 3) is 0x85, and the JSON between the first '{' and the last '}' after the three id
     * bytes has OPT 4 and an OPTSTA key. Any JSON parse error yields false.
     */
    private fun isValidOptStaAck(response: ByteArray?): Boolean {
        if (response == null || response.size < 8) return false
        val payloadLen = ((response[1].toInt() and 0xFF) shl 8) or (response[2].toInt() and 0xFF)
        val expectedTotalLen = payloadLen + 6
        if (expectedTotalLen != response.size) return false

        val payloadEnd = payloadLen + 3
        if (payloadEnd >= response.size) return false
        val payload = response.copyOfRange(3, payloadEnd)
        if (payload.size < 4) return false
        if ((payload[0].toInt() and 0xFF) != 0x85) return false

        return runCatching {
            val dataBytes = payload.copyOfRange(3, payload.size)
            val json = String(dataBytes, Charsets.UTF_8)
            val start = json.indexOf('{')
            val end = json.lastIndexOf('}')
            // runCatching is inline, so this return exits isValidOptStaAck itself with false.
            if (start < 0 || end <= start) return false
            val sliced = json.substring(start, end + 1)
            val obj = JSONObject(sliced)
            obj.optInt("OPT", -1) == 4 && obj.has("OPTSTA")
        }.getOrDefault(false)
    }

    /**
     * Re-runs the full validation, then extracts the JSON the same way. optInt yields 0 when
     * OPTSTA is present but not numeric, so 0 can mean either a real status or an unreadable one.
     */
    private fun parseOptStaAck(response: ByteArray?): Int? {
        if (!isValidOptStaAck(response)) return null
        // The !! holds because the validation above rejects null.
        val payloadLen = ((response!![1].toInt() and 0xFF) shl 8) or (response[2].toInt() and 0xFF)
        val payload = response.copyOfRange(3, 3 + payloadLen)
        val dataBytes = payload.copyOfRange(3, payload.size)
        val json = String(dataBytes, Charsets.UTF_8)
        val start = json.indexOf('{')
        val end = json.lastIndexOf('}')
        if (start < 0 || end <= start) return null
        return runCatching { JSONObject(json.substring(start, end + 1)).optInt("OPTSTA") }.getOrNull()
    }

    private companion object {
        const val CANCEL_ACK_RETRY_COUNT = 2
        /**
         * Pause between the two cancel attempts.
         */
        const val CANCEL_ACK_RETRY_DELAY_MS = 250L
    }
}
