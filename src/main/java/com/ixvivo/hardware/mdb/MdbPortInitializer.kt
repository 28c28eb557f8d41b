/*
 * Opens, closes and probes the MDB serial port for diagnostics by delegating to RawMdbMonitor,
 * while caching a started flag, the registered raw listener and a byte buffer. start always runs
 * stop first, so each start clears the listener fields and resets the buffer. diagnose gathers
 * file, SELinux and direct-open checks, then calls start, and returns every result as one
 * semicolon-separated, logged string.
 */
package com.ixvivo.hardware.mdb

import android.content.Context
import android_serialport_api.SerialPort
import com.ixvivo.MachineInfoLogger
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * MDB port bring-up helper for low-level diagnostics/testing.
 *
 * Opening and traffic go through [RawMdbMonitor].
 */
object MdbPortInitializer {
    private const val TAG = "MdbPortInitializer"

    private val lock = Any()

    /**
     * Set from RawMdbMonitor.isRunning() in start and cleared by stop; status() and isStarted()
     * read this flag, not the monitor's live state.
     */
    private var isStarted: Boolean = false
    private var buffer = ByteArrayOutputStream()
    private var dataListener: ((ByteArray, Int) -> Unit)? = null
    private var rawListener: ((ByteArray, Int) -> Unit)? = null

    fun start(context: Context, portPath: String, baudRate: Int): String {
        // Stopping first nulls both listener fields and resets the buffer, so they are empty when
        // start returns.
        stop()
        // The monitor is started from context alone; portPath and baudRate only appear in the
        // success message.
        var message = RawMdbMonitor.start(context)
        isStarted = RawMdbMonitor.isRunning()
        if (isStarted) {
            message = "MDB port opened: $portPath@$baudRate via raw monitor"
            MachineInfoLogger.log(TAG, message)
        }
        return message
    }

    fun stop(): String {
        val message = RawMdbMonitor.stop()
        isStarted = false
        dataListener = null
        rawListener = null
        synchronized(lock) {
            buffer = ByteArrayOutputStream()
        }
        MachineInfoLogger.log(TAG, message)
        return message
    }

    fun status(): String = if (isStarted) "MDB port status: started" else "MDB port status: stopped"

    fun isStarted(): Boolean = isStarted

    fun setDataListener(listener: ((ByteArray, Int) -> Unit)?) {
        dataListener = listener
        // Unregisters the previous listener before registering the new one, so repeated calls
        // don't stack listeners; passing null just unregisters.
        rawListener?.let { RawMdbMonitor.removeRawListener(it) }
        rawListener = listener
        if (listener != null) {
            RawMdbMonitor.addRawListener(listener)
        }
    }

    fun sendAndWait(bytes: ByteArray, timeoutMs: Long): ByteArray? {
        // Null here means the monitor wasn't running; any other result comes from RawMdbMonitor.
        if (!RawMdbMonitor.isRunning()) return null
        return RawMdbMonitor.sendAndWait(bytes, timeoutMs)
    }

    fun diagnose(context: Context, portPath: String, baudRate: Int): String {
        val steps = mutableListOf<String>()
        steps += "MDB diag: path=$portPath baud=$baudRate"

        // Each check has its own try, so a failure is recorded as a step and the later checks
        // still run.
        try {
            val file = File(portPath)
            steps += "exists=${file.exists()} canRead=${file.canRead()} canWrite=${file.canWrite()}"
        } catch (e: Exception) {
            steps += "device check failed: ${e.message}"
        }

        try {
            val enforce = File("/sys/fs/selinux/enforce")
            if (enforce.exists()) {
                val value = enforce.readText().trim()
                steps += "selinux enforce=$value"
            } else {
                steps += "selinux enforce file missing"
            }
        } catch (e: Exception) {
            steps += "selinux read failed: ${e.message}"
        }

        // Direct open check, closed again right away
        try {
            // Third argument is the flags value 0; streams and port are closed in separate tries
            // so one failing close doesn't skip the rest.
            val serial = SerialPort(File(portPath), baudRate, 0)
            try { serial.inputStream.close() } catch (_: Exception) {}
            try { serial.outputStream.close() } catch (_: Exception) {}
            try { serial.close() } catch (_: Exception) {}
            steps += "direct open: ok"
        } catch (e: Exception) {
            steps += "direct open: failed (${e.message})"
        }

        // Start through the raw monitor
        val initMessage = start(context, portPath, baudRate)
        steps += initMessage
        steps += status()

        val message = steps.joinToString("; ")
        MachineInfoLogger.log(TAG, message)
        return message
    }
}
