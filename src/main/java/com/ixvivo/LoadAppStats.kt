/*
 * Builds a multi-line text snapshot of the app's disk footprint, heap use, PSS and process CPU
 * share, and writes it into statsText. The CPU share comes from the difference between this call
 * and the previous one. The two MutableState holders carry the previous CPU time and real-time
 * sample across calls, so the first call shows only a placeholder. Any exception replaces the
 * whole text with one error message.
 */
package com.ixvivo

import android.content.Context
import android.os.Debug
import android.os.Process
import android.os.SystemClock
import androidx.compose.runtime.MutableState
import kotlin.ranges.coerceAtLeast

/**
 * Collects app-level stats: storage usage of internal/external directories,
 * current CPU usage (process), RAM usage, and a basic PSS snapshot.
 * Updates the stats UI with a formatted summary.
 */
internal fun loadAppStats(
    appContext: Context,
    lastCpuSampleAt: MutableState<Long?>,
    lastCpuSampleTimeByWall: MutableState<Long?>,
    statsText: MutableState<String>
) {
    try {
        val dataDir = appContext.dataDir
        val cacheDir = appContext.cacheDir
        val filesDir = appContext.filesDir
        val extCache = appContext.externalCacheDir
        val extFiles = appContext.getExternalFilesDir(null)

        val dataSize = dirSize(dataDir)
        val cacheSize = dirSize(cacheDir)
        val filesSize = dirSize(filesDir)
        // A null external directory, such as when external storage is unavailable, counts as 0
        // bytes.
        val extCacheSize = extCache?.let { dirSize(it) } ?: 0L
        val extFilesSize = extFiles?.let { dirSize(it) } ?: 0L
        // cacheDir and filesDir lie inside dataDir, so they are already in dataSize.
        val totalApp = dataSize + extCacheSize + extFilesSize

        val runtime = Runtime.getRuntime()
        // Integer division truncates to whole MiB, so 15,990,000 bytes in use shows as 15MB.
        val usedMem = (runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024)
        val maxMem = runtime.maxMemory() / (1024 * 1024)

        val memInfo = Debug.MemoryInfo()
        Debug.getMemoryInfo(memInfo)
        // totalPss is in KiB, so dividing by 1024 gives whole MiB, truncated.
        val pssMb = memInfo.totalPss / 1024

        val cpuNow = Process.getElapsedCpuTime()
        val now = SystemClock.elapsedRealtime()
        val lastCpu = lastCpuSampleAt.value
        val lastTime = lastCpuSampleTimeByWall.value
        // The CPU milliseconds used since the last sample are divided by the real milliseconds
        // elapsed. For example, 250 ms of CPU over 1000 ms gives 25.0%.
        val cpuPercent = if (lastCpu != null && lastTime != null) {
            val cpuDelta = (cpuNow - lastCpu).coerceAtLeast(0L)
            // Clamping the time gap to at least 1 ms avoids dividing by zero when two calls land
            // in the same millisecond. Clamping the CPU gap at 0 keeps the percentage from going
            // negative.
            val timeDelta = (now - lastTime).coerceAtLeast(1L)
            (cpuDelta.toDouble() / timeDelta.toDouble()) * 100.0
        } else null
        // The new sample is stored only after the percentage is computed, so the next call
        // measures from this one. If an exception is thrown earlier, the previous sample stays.
        lastCpuSampleAt.value = cpuNow
        lastCpuSampleTimeByWall.value = now

        val cpuText = cpuPercent?.let { "CPU ${"%.1f".format(it)}%" } ?: "CPU (first sample)"

        statsText.value = """
                    Storage (app data)
                    Total: ${formatBytes(totalApp)}
                    - data: ${formatBytes(dataSize)}
                    - cache: ${formatBytes(cacheSize)}
                    - files: ${formatBytes(filesSize)}
                    - extCache: ${formatBytes(extCacheSize)}
                    - extFiles: ${formatBytes(extFilesSize)}

                    Performance
                    $cpuText
                    RAM used: ${usedMem}MB / max ${maxMem}MB
                    PSS: ${pssMb}MB
                """.trimIndent()
    } catch (e: Exception) {
        statsText.value = "Failed to read app stats: ${e.message}"
    }
}
