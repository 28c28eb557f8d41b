/*
 * Keeps the latest raw machine status text, the time it was stored and a one-shot "show dialog"
 * flag in a private SharedPreferences file, and turns the stored text into a display snapshot.
 * Writers call updateLatestStatus and requestShowDialog. A reader calls consumeShowDialogRequest,
 * which clears the flag so each request is seen once, and then getSnapshot to parse the stored
 * text. All writes go through apply, so later reads in the same process already see them.
 */
package com.ixvivo

import android.content.Context

object MachineStatusOverlayStore {
    private const val PREFS = "machine_status_overlay_prefs"
    private const val KEY_LATEST_STATUS = "latest_status"
    private const val KEY_LATEST_TS = "latest_status_ts"
    private const val KEY_SHOW_DIALOG = "show_dialog"

    /**
     * Only code 87 has a description; any other code gets a null description unless the status
     * also reads as normal.
     */
    private val errorDescriptions = mapOf(
        87 to "Elevator/drive fault. Check for jams or home-position failure."
    )

    data class Snapshot(
        val rawStatus: String,
        val updatedAtMs: Long,
        val isNormal: Boolean,
        val errorCode: Int?,
        val errorDescription: String?
    ) {
        fun toDisplayText(): String {
            val header = "Machine Status: ${if (isNormal) "Normal" else "Error"}"
            val code = errorCode?.let { "Error Code: $it" } ?: "Error Code: Unknown"
            val desc = errorDescription ?: "Description: No mapped descriptor"
            return "$header\n$code\n$desc\nRaw: $rawStatus\nUpdated: $updatedAtMs"
        }
    }

    fun updateLatestStatus(context: Context, rawStatus: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_LATEST_STATUS, rawStatus)
            .putLong(KEY_LATEST_TS, System.currentTimeMillis())
            .apply()
    }

    fun requestShowDialog(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_SHOW_DIALOG, true)
            .apply()
    }

    fun consumeShowDialogRequest(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val shouldShow = prefs.getBoolean(KEY_SHOW_DIALOG, false)
        if (shouldShow) {
            prefs.edit().putBoolean(KEY_SHOW_DIALOG, false).apply()
        }
        return shouldShow
    }

    fun getSnapshot(context: Context): Snapshot {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val status = prefs.getString(KEY_LATEST_STATUS, "No status received yet") ?: "No status received yet"
        // Stays 0 until the first updateLatestStatus call.
        val ts = prefs.getLong(KEY_LATEST_TS, 0L)
        // "normal" must stand as a word and not follow "not", so "abnormal" and "not normal" read
        // as errors.
        val isNormal = Regex("(?i)(?<!not )\\bnormal\\b").containsMatchIn(status)

        val code = extractErrorCode(status)
        // For "Error: 87" the code is 87 and the mapped text is used. For "Status normal" there is
        // no code, so the normal text is used.
        val desc = code?.let { errorDescriptions[it] }
            ?: if (isNormal) "Machine reports normal state" else null

        return Snapshot(
            rawStatus = status,
            updatedAtMs = ts,
            isNormal = isNormal,
            errorCode = code,
            errorDescription = desc
        )
    }

    private fun extractErrorCode(status: String): Int? {
        // Matches forms such as "error 12", "ERROR:12", "error#12" or "error - 12", and only the
        // first match counts. A number too large for Int gives null.
        val regex = Regex("(?i)error\\s*[:#-]?\\s*(\\d+)")
        val match = regex.find(status)
        return match?.groupValues?.getOrNull(1)?.toIntOrNull()
    }
}
