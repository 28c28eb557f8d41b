/*
 * Copies each slot control update into four screen states, sending a disabled slot either to a
 * coming-soon message or to a global disable reason.
 */
package com.ixvivo

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class MainScreenSlotCollector(
    private val allSlotsDisabled: MutableState<Boolean>,
    private val comingSoonActive: MutableState<Boolean>,
    private val comingSoonMessage: MutableState<String>,
    private val globalSlotDisableReason: MutableState<String?>
) : FlowCollector<SlotControlState> {
    override suspend fun emit(value: SlotControlState) {
        allSlotsDisabled.value = value.disabled
        comingSoonActive.value = value.isComingSoon
        // The reason is used only when coming soon and non-blank; in every other case, including
        // when not coming soon, the fixed fallback text is stored.
        comingSoonMessage.value = value.takeIf { it.isComingSoon }?.reason?.ifBlank { null }
            ?: "Hi! I'm a new machine here, my payment terminal isn't ready, we should be ready today by 6PM"
        // Non-null only when disabled and not coming soon; in that case a blank reason becomes the
        // default text.
        globalSlotDisableReason.value = if (value.disabled && !value.isComingSoon) {
            value.reason.ifBlank { "Payment Terminal not ready" }
        } else {
            null
        }
    }
}
