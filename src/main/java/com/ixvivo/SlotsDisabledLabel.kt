/*
 * Shows a Compose Text for the slots flag, worded the other way round from the image and overlay
 * labels: true reads "Slots disabled: On" and false reads "Slots disabled: Off".
 */
package com.ixvivo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable

internal class SlotsDisabledLabel(private val allSlotsDisabled: Boolean) {
    @Composable
    operator fun invoke(
        scope: RowScope
    ) {
        Text(if (allSlotsDisabled) "Slots disabled: On" else "Slots disabled: Off")
    }
}
