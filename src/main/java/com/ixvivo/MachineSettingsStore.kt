/*
 * Stores a currency prefix in private shared preferences and formats prices with it. Writes pass
 * the prefix through normalizeCurrencyFormat. Reads fall back to "$" when the stored value is
 * missing or blank. applyCurrencyFormat replaces whatever non-numeric prefix a price has with the
 * normalized one.
 */
package com.ixvivo

import android.content.Context

object MachineSettingsStore {
    private const val PREFS = "machine_settings_prefs"
    private const val KEY_CURRENCY_FORMAT = "currency_format"
    private const val DEFAULT_CURRENCY_FORMAT = "$"

    /**
     * A stored value is only trimmed here, not capped at four characters again.
     */
    fun getCurrencyFormat(context: Context): String {
        val stored = context
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_CURRENCY_FORMAT, DEFAULT_CURRENCY_FORMAT)
            ?.trim()
            .orEmpty()
        return stored.ifBlank { DEFAULT_CURRENCY_FORMAT }
    }

    fun setCurrencyFormat(context: Context, format: String): String {
        val normalized = normalizeCurrencyFormat(format)
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_CURRENCY_FORMAT, normalized)
            .apply()
        return normalized
    }

    fun normalizeCurrencyFormat(raw: String?): String {
        val value = raw?.trim().orEmpty()
        // Caps the prefix at 4 characters, so "EUR € " becomes "EUR " (with its space).
        return if (value.isBlank()) DEFAULT_CURRENCY_FORMAT else value.take(4)
    }

    fun stripLeadingCurrency(rawPrice: String): String {
        // Strips every leading character that is not a digit or minus, so " € 12.50" becomes
        // "12.50", while ".50" loses its dot and becomes "50".
        return rawPrice.trim().replace(Regex("^[^0-9-]+"), "")
    }

    fun applyCurrencyFormat(rawPrice: String, currencyFormat: String): String {
        // Example: "USD 3.00" with "€" strips to "3.00" and returns "€3.00".
        val numeric = stripLeadingCurrency(rawPrice)
        return "${normalizeCurrencyFormat(currencyFormat)}$numeric"
    }
}
