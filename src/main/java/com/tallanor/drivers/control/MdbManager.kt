/*
 * Process-wide singleton around the MDB serial port of SerialPortController. initialize registers
 * mdbHandler and then opens the port. Messages with what 80, posted to the main looper, reach
 * processMdbData. That method logs the bytes as hex, passes a trimmed copy to the listener, and
 * flags a lone 00 byte as ACK and a lone FF byte as NAK. sendCommand writes straight through, and
 * shutdown closes the port. A listener set before initialize also receives its log line.
 */
package com.tallanor.drivers.control

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log

class MdbManager private constructor() {
    private val serialPortController: SerialPortController = SerialPortController.getInstance()
    private var listener: MdbListener? = null

    private val mdbHandler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            // 80: MDB data received from the serial port
            if (msg.what == 80) {
                // A message whose obj is not a ByteArray is ignored.
                val data = msg.obj as? ByteArray ?: return
                // arg1 gives the valid byte count, since the buffer in obj may be longer than the
                // data.
                val length = msg.arg1
                processMdbData(data, length)
            }
        }
    }

    fun initialize() {
        // Uses defaultPort, which is /dev/ttyS1 unless setDefaultPort changed it, at 9600 baud.
        initialize(defaultPort, DEFAULT_BAUD_RATE)
    }

    fun initialize(portPath: String, baudRate: Int) {
        Log.d(TAG, "Initializing MDB on port: $portPath with baud rate: $baudRate")
        listener?.onMdbLog("Initializing MDB on port: $portPath baud=$baudRate")
        // The handler is set before the port opens, so the controller has a target for data from
        // the start.
        serialPortController.setHandlerMDB(mdbHandler)
        serialPortController.openSerialPortMDB(portPath, baudRate)
    }

    private fun processMdbData(data: ByteArray, length: Int) {
        Log.d(TAG, "Received MDB data, length: $length")
        // Example: length 2 with bytes 0x10 and 0xAB logs "10 AB"; bytes past length are not
        // shown.
        val hexData = data.take(length).joinToString(separator = " ") {
            String.format("%02X", it)
        }
        Log.d(TAG, "Data: $hexData")
        listener?.onMdbLog("MDB data ($length): $hexData")
        // The listener gets its own copy, cut to length, apart from the message's buffer.
        listener?.onMdbDataPacketReceived(data.copyOf(length))

        if (length == 1) {
            val singleByte = data[0]
            // Masking turns the signed byte into 0 to 255, so 0xFF (which is -1 as a Byte) matches
            // 0xFF here. Any other single byte fires neither callback.
            when (singleByte.toInt() and 0xFF) {
                0x00 -> listener?.onMdbAckReceived(singleByte)
                0xFF -> listener?.onMdbNakReceived(singleByte)
            }
        }
    }

    fun sendCommand(command: ByteArray) {
        serialPortController.writeDataImmediatelyMDB(command)
    }

    fun shutdown() {
        listener?.onMdbLog("Shutting down MDB")
        serialPortController.closeSerialPortMDB()
    }

    fun setListener(mdbListener: MdbListener?) {
        listener = mdbListener
    }

    companion object {
        private const val TAG = "MdbManager"
        private const val DEFAULT_BAUD_RATE = 9600

        @JvmStatic
        private var defaultPort: String = "/dev/ttyS1"

        @Volatile
        private var instance: MdbManager? = null

        fun getInstance(): MdbManager {
            // Double-checked locking: the volatile read skips the lock once the instance exists,
            // and the second check stops two threads from both creating one.
            return instance ?: synchronized(this) {
                instance ?: MdbManager().also { instance = it }
            }
        }

        fun setDefaultPort(portPath: String) {
            // Blank paths are ignored and the previous default is kept.
            if (portPath.isNotBlank()) {
                defaultPort = portPath
            }
        }
    }
}
