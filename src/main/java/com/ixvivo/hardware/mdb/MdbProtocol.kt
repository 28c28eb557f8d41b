/*
 * Builds MDB frames of command byte, length byte, payload and additive checksum, and turns typed
 * hex text into bytes without sending anything.
 */
package com.ixvivo.hardware.mdb

/**
 * Low-level MDB frame building/parsing helpers.
 *
 * This does not send anything by itself; it only builds bytes.
 */
object MdbProtocol {
    fun buildFrame(cmd: Int, data: ByteArray?): ByteArray {
        val payload = data ?: ByteArray(0)
        // Length field is a single byte
        val len = payload.size and 0xFF
        val frame = ByteArray(2 + len + 1)
        frame[0] = cmd.toByte()
        frame[1] = len.toByte()
        if (len > 0) {
            System.arraycopy(payload, 0, frame, 2, len)
        }
        // Covers every byte but the last; cmd 0x10 with data 01 02 gives 10 02 01 02 15.
        val checksum = checksum(frame, frame.size - 1)
        frame[frame.size - 1] = checksum
        return frame
    }

    /**
     * Sum of the first length bytes, modulo 256.
     */
    fun checksum(bytes: ByteArray, length: Int): Byte {
        var sum = 0
        for (i in 0 until length) {
            sum = (sum + (bytes[i].toInt() and 0xFF)) and 0xFF
        }
        return sum.toByte()
    }

    /**
     * Returns bytes or an error text, never both; blank input is an empty payload, not an error.
     */
    fun parseHexBytes(raw: String?): Pair<ByteArray?, String?> {
        if (raw.isNullOrBlank()) return ByteArray(0) to null
        // Every 0x is removed, not only a leading one, so "0x0A 0x0B" becomes 0A0B; tabs are kept
        // and make the parse fail.
        val cleaned = raw
            .replace("0x", "", ignoreCase = true)
            .replace(" ", "")
            .replace("\n", "")
            .replace("\r", "")
        if (cleaned.isBlank()) return ByteArray(0) to null
        if (cleaned.length % 2 != 0) return null to "data hex length must be even"
        return try {
            val bytes = cleaned.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
            bytes to null
        } catch (e: Exception) {
            null to "invalid data hex (${e.message})"
        }
    }
}
