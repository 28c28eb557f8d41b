/*
 * Keeps a timestamped application log in a memory ring of recent entries and, once external
 * storage write access is granted, also appends each entry to a text file at the storage root.
 * initialize checks or requests that permission. When the request is raised from an Activity, the
 * host must forward the answer to onRequestPermissionsResult, which then creates the file. Most
 * entry points go through log, which writes to logcat, the memory ring and, when set up, the file;
 * logError and logWarning only reach logcat. getRecentLogs reads entries back newest first from
 * the file, or from memory when the file is unusable.
 */
package com.ixvivo

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.io.BufferedReader
import java.io.File
import java.io.FileWriter
import java.io.InputStreamReader
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object MachineInfoLogger {

    private const val TAG = "MachineInfoLogger"
    private const val LOG_FILE_NAME = "machine_info_log.txt"
    private const val MAX_MEMORY_LINES = 500
    /**
     * Set by createLogFile once the storage root is reachable, and reset to null if creating or
     * checking the file throws; log and getRecentLogs read it without taking bufferLock.
     */
    private var logFile: File? = null
    /**
     * SimpleDateFormat is not thread-safe, so each thread that logs formats with its own instance.
     */
    private val dateFormats = object : ThreadLocal<SimpleDateFormat>() {
        override fun initialValue() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS'Z'", Locale.US).apply { // Z marks UTC
            timeZone = TimeZone.getTimeZone("UTC") // Ensure consistent timezone
        }
    }
    /**
     * Each thread lazily gets its own formatter from dateFormats, and initialValue never returns
     * null, so the !! cannot fail.
     */
    private val dateFormat: SimpleDateFormat get() = dateFormats.get()!!
    /**
     * Ring of the most recent MAX_MEMORY_LINES entries, kept even when file logging is off; every
     * access is guarded by bufferLock.
     */
    private val memoryBuffer = ArrayDeque<String>(MAX_MEMORY_LINES)
    private val bufferLock = Any()
    /**
     * Only records that initialize has run; hasStoragePermission can still be false, in which case
     * log keeps entries in memory and logcat only.
     */
    private var isInitialized = false
    private var hasStoragePermission = false

    // Define a request code for the permission request
    const val REQUEST_EXTERNAL_STORAGE_PERMISSION = 101

    /**
     * Can be called repeatedly: it returns early only when an earlier call left an existing file
     * with permission held; otherwise it rechecks permission, which may raise the system request
     * again.
     */
    fun initialize(context: Context) {
        if (isInitialized && hasStoragePermission && logFile?.exists() == true) {
            Log.d(TAG, "MachineInfoLogger already initialized and working")
            return
        }

        hasStoragePermission = checkAndRequestStoragePermission(context)

        if (hasStoragePermission) {
            createLogFile() // Call this to create/verify the file
        } else {
            Log.w(TAG, "Storage permission not (yet) granted. File logging will be disabled until permission is granted.")
            // onRequestPermissionsResult creates the log file once permission is granted
        }
        isInitialized = true // Mark as initialized, but checks for file existence should be done before writing
        if (hasStoragePermission) {
            // Runs after isInitialized is set, so this first entry can reach the file and not only
            // memory.
            log(TAG, "Logger initialized. Log file: ${logFile?.absolutePath ?: "Not created yet"}")
        } else {
            log(TAG, "Logger initialized. File logging pending storage permission.")
        }
    }

    /**
     * Returns true only when write access is already held or the OS predates runtime permissions;
     * a request fired here is answered later, so the caller sees false until
     * onRequestPermissionsResult runs.
     */
    private fun checkAndRequestStoragePermission(context: Context): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "WRITE_EXTERNAL_STORAGE permission already granted.")
                true
            } else {
                Log.d(TAG, "WRITE_EXTERNAL_STORAGE permission not granted. Requesting...")
                // Only an Activity can raise the request dialog; with any other Context nothing is
                // requested and file logging stays off.
                if (context is Activity) {
                    ActivityCompat.requestPermissions(
                        context,
                        arrayOf(
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE // Also request read
                        ),
                        REQUEST_EXTERNAL_STORAGE_PERMISSION
                    )
                } else {
                    Log.e(TAG, "Context is not an Activity. Cannot request WRITE_EXTERNAL_STORAGE permission here. Please ensure MainActivity requests it or it's granted via settings.")
                }
                false // Permission not granted yet
            }
        } else {
            // For older Android versions, permission is granted at install time if declared in manifest
            return true
        }
    }

    /**
     * The grant is judged by grantResults[0] alone, which belongs to the write permission because
     * it is listed first in the request; other request codes are ignored.
     */
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray, context: Context) {
        if (requestCode == REQUEST_EXTERNAL_STORAGE_PERMISSION) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.i(TAG, "WRITE_EXTERNAL_STORAGE permission granted by user.")
                hasStoragePermission = true
                // Now that permission is granted, try to initialize/create log file if not already done
                if (!isInitialized) { // If initialize wasn't called yet
                    initialize(context)
                } else {
                    createLogFile() // If already initialized, try creating file again
                }
            } else {
                Log.w(TAG, "WRITE_EXTERNAL_STORAGE permission denied by user. File logging will be disabled.")
                // Clearing the flag stops log from writing to the file even if logFile is still
                // set.
                hasStoragePermission = false
            }
        }
    }


    /**
     * Points logFile at a fixed name in the external storage root and writes a header line only
     * when the file is new, so an existing file keeps its contents.
     */
    private fun createLogFile() {
        if (!hasStoragePermission) {
            Log.w(TAG, "Cannot create log file, storage permission not granted.")
            return
        }
        try {
            if (Environment.getExternalStorageState() != Environment.MEDIA_MOUNTED) {
                Log.e(TAG, "External storage not mounted. Cannot create log file.")
                return
            }
            val logDir = Environment.getExternalStorageDirectory() // Root of external storage
            if (!logDir.exists()) {
                if (!logDir.mkdirs()) {
                    Log.e(TAG, "Failed to create log directory: ${logDir.absolutePath}")
                    return
                }
            }
            val logFileTemp = File(logDir, LOG_FILE_NAME)

            // Always update the class property
            logFile = logFileTemp

            if (logFileTemp.exists()) {
                // Existing file is appended to
                return
            }
            // Opening without append would overwrite, but the file was just found missing, so
            // nothing is lost.
            FileWriter(logFileTemp, false).use { it.append("=== Log file created at ${dateFormat.format(Date())} ===\n") }
            Log.i(TAG, "Log file created at ${logFileTemp.absolutePath}")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to create/access log file: ${e.message}", e)
            logFile = null // Ensure logFile is null on error
        }
    }

    /**
     * Gives Java callers a two-argument log(tag, message) as well.
     */
    @JvmOverloads
    fun log(tag: String, message: String, throwable: Throwable? = null) {
        val timestamp = dateFormat.format(Date())
        // Entries take the form [timestamp] [tag] message, with the UTC timestamp from dateFormat.
        val logEntry = "[$timestamp] [$tag] $message"

        // Entries with a throwable go to logcat at error level with its stack trace; all others go
        // at info level.
        if (throwable != null) {
            Log.e(tag, logEntry, throwable)
        } else {
            Log.i(tag, logEntry) // Default to INFO for general logs
        }

        // Always add to memory buffer
        synchronized(bufferLock) {
            // When full, the oldest entry is dropped first: the 501st entry removes the first, and
            // the size stays at 500.
            if (memoryBuffer.size == MAX_MEMORY_LINES) {
                memoryBuffer.removeFirst()
            }
            memoryBuffer.addLast(logEntry)
        }

        // Before initialize runs, entries still reach memory and logcat (again at error level,
        // under TAG) but never the file.
        if (!isInitialized) {
            Log.e(TAG, "(Logger not fully initialized) $logEntry") // Use main TAG if not initialized
            return
        }

        // Copied to a local so that the null check and the write use the same reference.
        val file = logFile
        if (hasStoragePermission && file != null) {
            try {
                // The file is opened and closed for each entry; write failures are reported to
                // logcat and not thrown to callers.
                FileWriter(file, true).use { writer -> // true for append
                    writer.append(logEntry)
                    if (throwable != null) {
                        // The trace spans several lines of the file, and getRecentLogs counts each
                        // of them as a separate line.
                        writer.append("\nStackTrace: ${Log.getStackTraceString(throwable)}")
                    }
                    writer.append("\n") // Ensure each log message is on a new line
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to write to log file: ${e.message}", e)
            }
        }
    }

    fun logMachineInfo(machineIndex: Int, jsonData: String) {
        val message = """
            Machine Index: $machineIndex
            JSON Response:
            $jsonData
        """.trimIndent() // trimIndent helps format multi-line strings nicely
        // This entry spans several lines, so in the file it occupies more than one of the lines
        // getRecentLogs counts.
        log(TAG, message) // Use the class's TAG
    }

    fun performSerialPortCheck(context: Context) {
        // Passing no configured paths means the summary leaves out the Configured lines.
        log(TAG, getSerialPortCheckSummary(context, null, null))
    }

    /**
     * Builds a text report: the configured paths when either is non-blank (a null one shows as
     * unset), then a shell listing of serial device nodes; errors from starting or reading the
     * shell are appended to the report instead of thrown.
     */
    fun getSerialPortCheckSummary(context: Context, mdbPath: String?, vmcPath: String?): String {
        val summary = StringBuilder()
        summary.append("==== Serial Port Check at ${dateFormat.format(Date())} ====\n")
        if (!mdbPath.isNullOrBlank() || !vmcPath.isNullOrBlank()) {
            summary.append("Configured MDB: ${mdbPath ?: "unset"}\n")
            summary.append("Configured VMC: ${vmcPath ?: "unset"}\n")
        }
        try {
            // List common serial port device nodes using wildcards.
            val command = "ls -l /dev/ttyS* /dev/ttyUSB* /dev/ttyACM* 2>/dev/null"
            val process = ProcessBuilder("sh", "-c", command).start()
            val outputReader = BufferedReader(InputStreamReader(process.inputStream))
            val errorReader = BufferedReader(InputStreamReader(process.errorStream))
            val outputBuilder = StringBuilder()
            outputReader.forEachLine { line ->
                outputBuilder.append(line).append("\n")
            }
            val errorBuilder = StringBuilder()
            errorReader.forEachLine { line ->
                errorBuilder.append(line).append("\n")
            }
            // The exit code is read only after both streams are drained; ls exits nonzero when a
            // wildcard matches nothing, so a nonzero code can just mean one device family is
            // absent.
            val exitCode = process.waitFor()
            summary.append("Command: $command\nExit Code: $exitCode\nOutput:\n${outputBuilder}\n")
            if (errorBuilder.isNotEmpty()) {
                summary.append("Error Output:\n${errorBuilder}\n")
            }
            Log.d("MachineInfoLogger", "Serial Port Check Result:\n${outputBuilder}${if (errorBuilder.isNotEmpty()) "\nError: $errorBuilder" else ""}")
        } catch (e: Exception) {
            summary.append("\nFailed to execute serial port check: ${e.message}")
            Log.e("MachineInfoLogger", "Failed to check serial ports: ${e.message}", e)
        }
        return summary.toString()
    }

    // Specific loggers
    fun logPayment(message: String) {
        // Logs under TAG exactly as log does; only the message text tells payment entries apart.
        log(TAG, message)
    }

    fun logShipping(message: String) {
        // Logs under TAG exactly as log does; only the message text tells shipping entries apart.
        log(TAG, message)
    }

    /**
     * Returns up to maxLines lines, newest first, from the file when logging to it is set up, and
     * otherwise from the memory ring; problems are reported as the returned text.
     */
    fun getRecentLogs(maxLines: Int = 400): String {
        if (!isInitialized || !hasStoragePermission || logFile == null) {
            val memorySnapshot = synchronized(bufferLock) {
                // Example: after 600 entries with maxLines 400, memory holds the last 500 and the
                // newest 400 are shown, latest first.
                memoryBuffer.toList().takeLast(maxLines).asReversed().joinToString(separator = "\n")
            }
            return if (memorySnapshot.isNotBlank()) {
                "Log file not available. Showing in-memory logs:\n$memorySnapshot"
            } else {
                "Log file not available (permission or file missing)."
            }
        }

        if (!logFile!!.exists()) return "Log file not created yet."

        return try {
            // The whole file is read, but only a sliding window is kept, so memory stays at
            // maxLines lines however large the file is.
            val deque = ArrayDeque<String>(maxLines)
            // Keeps only the most recent maxLines in insertion order
            logFile!!.useLines { lines ->
                lines.forEach { line ->
                    if (deque.size == maxLines) deque.removeFirst()
                    deque.addLast(line)
                }
            }
            if (deque.isEmpty()) {
                "No logs yet."
            } else {
                // Present newest first
                deque.reversed().joinToString(separator = "\n")
            }
        } catch (e: Exception) {
            "Failed to read log file: ${e.message}"
        }
    }

    /**
     * Returns null unless the logger is initialized, permission is held and the file exists on
     * disk.
     */
    fun getLogFilePath(): String? {
        if (!isInitialized || !hasStoragePermission) return null
        val f = logFile ?: return null
        return if (f.exists()) f.absolutePath else null
    }

    /**
     * Unlike log, logError and logWarning write to logcat only, reaching neither the memory ring
     * nor the file, so getRecentLogs never shows them.
     */
    fun logError(tag: String, message: String) { // For easy error logging
        val timestamp = dateFormat.format(Date())
        val logEntry = "[" + timestamp + "] [" + tag + "] ERROR: " + message
        Log.e(tag, logEntry)
    }

    fun logWarning(tag: String, message: String) { // For easy warning logging
        val timestamp = dateFormat.format(Date())
        val logEntry = "[" + timestamp + "] [" + tag + "] WARNING: " + message
        Log.w(tag, logEntry)
    }
}
