package com.ixvivo

import java.util.concurrent.TimeUnit

/**
 * Runs [command] through `su -c` and returns (exit code, stdout, stderr). Throws when su itself
 * cannot be started (no root on the device); the callers report that as the failure.
 */
fun runSuCommand(command: String, timeoutSeconds: Long = 20): Triple<Int, String, String> {
    // su -c hands the whole command to the root shell as one string, so quoting inside it is the
    // caller's job.
    val process = ProcessBuilder("su", "-c", command).start()
    // stdout and then stderr are each read to the end before waiting, so the timeout only counts
    // from the moment both streams close.
    val out = process.inputStream.bufferedReader().readText()
    val err = process.errorStream.bufferedReader().readText()
    if (!process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
        process.destroy()
        // An exit code of -1 marks a timeout; the stdout read so far is still returned.
        return Triple(-1, out, "timed out after ${timeoutSeconds}s")
    }
    return Triple(process.exitValue(), out, err)
}
