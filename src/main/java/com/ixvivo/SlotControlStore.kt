/*
 * Stores an all-slots disabled flag, a reason text and a mode in one private SharedPreferences
 * file, and builds SlotControlState from them. read fills any missing value with its default,
 * setDisabled writes all three together, and observe streams a fresh read whenever one of the
 * three keys changes.
 */
package com.ixvivo

import android.content.Context
import android.content.SharedPreferences

import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged

object SlotControlStore {
    const val PREFS = "slot_control_prefs"
    const val ALL_SLOTS_DISABLED_KEY = "all_slots_disabled"
    const val ALL_SLOTS_DISABLED_REASON_KEY = "all_slots_disabled_reason"
    const val ALL_SLOTS_DISABLED_MODE_KEY = "all_slots_disabled_mode"
    const val ALL_SLOTS_DISABLED_REASON_DEFAULT = "Payment Terminal not ready"
    const val SLOT_DISABLE_MODE_STANDARD = "standard"
    const val SLOT_DISABLE_MODE_COMING_SOON = "comingsoon"
    const val COMING_SOON_REASON_DEFAULT = "Hi! I'm a new machine here, my payment terminal isn't ready, we should be ready today by 6PM"

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * An empty store reads as enabled, in standard mode, with the payment-terminal reason.
     */
    fun read(context: Context): SlotControlState {
        val prefs = prefs(context)
        return SlotControlState(
            disabled = prefs.getBoolean(ALL_SLOTS_DISABLED_KEY, false),
            reason = prefs.getString(ALL_SLOTS_DISABLED_REASON_KEY, ALL_SLOTS_DISABLED_REASON_DEFAULT)
                ?: ALL_SLOTS_DISABLED_REASON_DEFAULT,
            mode = prefs.getString(ALL_SLOTS_DISABLED_MODE_KEY, SLOT_DISABLE_MODE_STANDARD)
                ?: SLOT_DISABLE_MODE_STANDARD,
        )
    }

    fun setDisabled(
        context: Context,
        disabled: Boolean,
        reason: String,
        mode: String = SLOT_DISABLE_MODE_STANDARD,
    ) {
        // All three values go through one editor, so apply makes them visible in memory together,
        // before the disk write finishes in the background.
        prefs(context).edit()
            .putBoolean(ALL_SLOTS_DISABLED_KEY, disabled)
            .putString(ALL_SLOTS_DISABLED_REASON_KEY, reason)
            .putString(ALL_SLOTS_DISABLED_MODE_KEY, mode)
            .apply()
    }

    fun observe(context: Context): Flow<SlotControlState> = callbackFlow {
        val prefs = prefs(context)
        // The listener rereads all three values rather than just the changed key, so every
        // emission is a complete state.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (
                key == ALL_SLOTS_DISABLED_REASON_KEY ||
                key == ALL_SLOTS_DISABLED_KEY ||
                key == ALL_SLOTS_DISABLED_MODE_KEY
            ) {
                trySend(read(context))
            }
        }
        // Registering before the first read means that a change made in between still causes an
        // emission.
        prefs.registerOnSharedPreferenceChangeListener(listener)
        // Emit initial state
        trySend(read(context))
        // The listener stays registered while the flow is collected and is removed when collection
        // is cancelled. distinctUntilChanged then drops repeated equal states, because one
        // setDisabled that changes several keys fires the listener once for each key.
        awaitClose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }.distinctUntilChanged()
}
