/*
 * Strips a case-insensitive prefix from an MQTT payload and turns what remains into an optional
 * integer, an optional string or a comma-separated argument list. Each parser first calls
 * removePrefixIgnoreCase and then trims leading whitespace, so a payload without the prefix is
 * parsed whole.
 */
package com.ixvivo.mqtt

object MqttPayloadParser {
    fun parseOptionalIntSuffix(
        payload: String,
        prefix: String,
        defaultValue: Int?,
    ): Int? {
        val value = removePrefixIgnoreCase(payload, prefix).trimStart()
        if (value.isBlank()) return defaultValue
        // A remainder that is not a number, such as "abc", falls back to defaultValue, just as a
        // blank one does.
        return value.toIntOrNull() ?: defaultValue
    }

    fun parseOptionalStringSuffix(
        payload: String,
        prefix: String,
    ): String? {
        val value = removePrefixIgnoreCase(payload, prefix).trimStart()
        return value.takeIf { it.isNotBlank() }
    }

    fun parseArgs(
        payload: String,
        prefix: String,
        limit: Int,
    ): List<String> {
        val raw = removePrefixIgnoreCase(payload, prefix).trimStart()
        if (raw.isBlank()) return emptyList()
        // A zero or negative limit means no cap. With limit 2, "a, b, c" yields "a" and "b, c".
        val safeLimit = if (limit <= 0) 0 else limit
        return if (safeLimit > 0) {
            raw.split(",", limit = safeLimit).map { it.trim() }
        } else {
            raw.split(",").map { it.trim() }
        }
    }

    fun payloadStartsWith(
        payload: String,
        prefix: String,
    ): Boolean = payload.startsWith(prefix, ignoreCase = true)

    fun removePrefixIgnoreCase(
        text: String,
        prefix: String,
    ): String {
        // If text is shorter than prefix, regionMatches returns false and text comes back
        // unchanged.
        if (!text.regionMatches(0, prefix, 0, prefix.length, ignoreCase = true)) {
            return text
        }
        return text.substring(prefix.length)
    }
}
