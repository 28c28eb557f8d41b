/*
 * Dumps the last 2000 logcat lines with timestamps through runSuCommand. The -d flag makes logcat
 * exit instead of streaming. The output, a blank notice, or the exit code with the result's third
 * element goes to systemLogText.
 */
package com.ixvivo

import androidx.compose.runtime.MutableState

internal fun loadSystemLogcat(systemLogText: MutableState<String>) {
    try {
        val result = runSuCommand("logcat -d -v time -t 2000")
        systemLogText.value = if (result.first == 0) {
            result.second.ifBlank { "No system logs returned." }
        } else {
            "Failed to read system logs (code ${result.first})${if (result.third.isNotBlank()) "\n${result.third}" else ""}"
        }
    } catch (e: Exception) {
        systemLogText.value = "Failed to read system logs: ${e.message}"
    }
}
