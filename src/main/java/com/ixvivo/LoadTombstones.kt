/*
 * Lists the three newest files in /data/tombstones through runSuCommand, then appends the last 400
 * lines of each under a header, or a failure note for that file. The combined text goes to
 * systemLogText. A failed or empty listing stops early with one message.
 */
package com.ixvivo

import androidx.compose.runtime.MutableState

internal fun loadTombstones(systemLogText: MutableState<String>) {
    try {
        // ls -t sorts newest first, so head -n 3 keeps the three most recent.
        val listResult = runSuCommand("ls -t /data/tombstones 2>/dev/null | head -n 3")
        if (listResult.first != 0 || listResult.second.isBlank()) {
            systemLogText.value = "No tombstones found or access denied.${if (listResult.third.isNotBlank()) "\n${listResult.third}" else ""}"
            return
        }
        val files = listResult.second.lineSequence().filter { it.isNotBlank() }.toList()
        val buffer = StringBuilder()
        files.forEach { name ->
            val path = "/data/tombstones/$name"
            // The path is quoted so a name containing spaces stays one argument.
            val tail = runSuCommand("tail -n 400 \"$path\" 2>/dev/null")
            buffer.append("===== $name =====\n")
            if (tail.first == 0 && tail.second.isNotBlank()) {
                buffer.append(tail.second).append("\n\n")
            } else {
                val msg = "Failed to read $path (code ${tail.first})${if (tail.third.isNotBlank()) "\n${tail.third}" else ""}"
                buffer.append(msg).append("\n\n")
            }
        }
        // The final trim removes the trailing blank lines left after the last entry.
        systemLogText.value = if (buffer.isNotBlank()) buffer.toString().trim() else "No tombstone data."
    } catch (e: Exception) {
        systemLogText.value = "Failed to read tombstones: ${e.message}"
    }
}
