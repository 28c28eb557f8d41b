/*
 * Slot disable state; isComingSoon is true only when disabled is set and the mode is comingsoon in
 * any letter case.
 */
package com.ixvivo

data class SlotControlState(
    val disabled: Boolean,
    val reason: String,
    val mode: String,
) {
    val isComingSoon: Boolean
        get() = disabled && mode.equals(SlotControlStore.SLOT_DISABLE_MODE_COMING_SOON, ignoreCase = true)
}
