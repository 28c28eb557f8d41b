/*
 * Runs dumpsys dropbox through runSuCommand, keeping its last 600 lines. It shows that output, a
 * notice if it is blank, or the exit code plus the result's third element.
 */
package com.ixvivo

import androidx.compose.runtime.MutableState

internal fun loadDropbox(systemLogText: MutableState<String>) {
    try {
        val result = runSuCommand("dumpsys dropbox --print 2>/dev/null | tail -n 600")
        systemLogText.value = if (result.first == 0) {
            result.second.ifBlank { "No DropBox entries returned." }
        } else {
            "Failed to read DropBox (code ${result.first})${if (result.third.isNotBlank()) "\n${result.third}" else ""}"
        }
    } catch (e: Exception) {
        systemLogText.value = "Failed to read DropBox: ${e.message}"
    }
}
