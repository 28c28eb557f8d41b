/*
 * Reads the startup log under the app's files directory as text, and turns a missing, blank or
 * unreadable file into a short message.
 */
package com.ixvivo

import android.content.Context
import java.io.File

internal class MainScreenStartupLogReader(
    private val appContext: Context
) {
    suspend fun read(): String =
        try {
            val logFile = File(appContext.filesDir, "startup/startup.log")
            if (!logFile.exists()) {
                "No startup log file found."
            } else {
                // Because of the trim, a file holding only whitespace is reported as empty.
                val content = logFile.readText().trim()
                content.ifBlank { "Startup log is empty." }
            }
        } catch (e: Exception) {
            "Failed to read startup log: ${e.message}"
        }
}
