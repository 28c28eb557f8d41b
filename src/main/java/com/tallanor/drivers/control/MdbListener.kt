/*
 * Callbacks through which MdbManager reports log lines, received packets and single-byte 00 or FF
 * replies.
 */
package com.tallanor.drivers.control

interface MdbListener {
    fun onMdbLog(logMsg: String)
    fun onMdbError(errorMsg: String)
    fun onMdbAckReceived(commandSent: Byte)
    fun onMdbNakReceived(commandSent: Byte)
    fun onMdbDataPacketReceived(data: ByteArray)
}
