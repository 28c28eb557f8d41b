package com.ixvivo

import android.os.Environment
import java.io.File

/**
 * Logs crashes to a file on external storage for debugging
 */
object CrashLogger {

    fun initializeCrashHandler() {
        // The crash is written first, then handed on to the handler that was there before (the
        // platform's), which ends the process so the kiosk restarts instead of hanging.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            saveCrashToFile(throwable)
            previous?.uncaughtException(thread, throwable)
        }
    }

    private fun saveCrashToFile(throwable: Throwable) {
        try {
            // If external storage is not mounted, nothing is written and the crash is not
            // recorded.
            if (Environment.getExternalStorageState() != Environment.MEDIA_MOUNTED) {
                return // External storage not available
            }

            val logDir = Environment.getExternalStorageDirectory()
            val crashFile = File(logDir, "app_crash_log.txt")

            val timestamp = System.currentTimeMillis()
            val separator = "\n=== Crash at $timestamp ===\n"
            val threadInfo = "Thread: ${Thread.currentThread().name}\n"
            val exceptionInfo = "Exception: ${throwable.localizedMessage}\n"
            val stackTrace = "StackTrace:\n${throwable.stackTraceToString()}"

            val logContent = separator + threadInfo + exceptionInfo + stackTrace

            // Every crash is appended to the same file, so the file keeps growing across runs.
            crashFile.appendText(logContent)
        } catch (e: Exception) {
            // Ignore errors in crash handler
        }
    }

    /**
     * Appends the message exactly as given; no newline is added.
     */
    private fun logToFile(message: String) {
        try {
            if (Environment.getExternalStorageState() != Environment.MEDIA_MOUNTED) {
                return
            }

            val logDir = Environment.getExternalStorageDirectory()
            val logFile = File(logDir, "database_capability_log.txt")
            logFile.appendText(message)
        } catch (e: Exception) {
            // Ignore logging errors
        }
    }
}
