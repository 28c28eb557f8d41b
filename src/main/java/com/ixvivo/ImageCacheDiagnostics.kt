/*
 * Writes each distinct url and source pair to MachineInfoLogger only once for the life of the
 * process.
 */
package com.ixvivo

internal object ImageCacheDiagnostics {

    private val seenSources = mutableSetOf<String>()

    @Synchronized
    fun logOnce(url: String, source: String) {
        val key = "$url|$source"
        // add returns false for a key already seen, so repeats are dropped.
        if (!seenSources.add(key)) return
        MachineInfoLogger.log("ImageCache", "url=$url source=$source")
    }
}
