/*
 * Composable row label showing "HW: On" or "HW: Off", following the hwEnabled flag fixed at
 * construction.
 */
package com.ixvivo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable

internal class HwStatusLabel(
    private val hwEnabled: Boolean
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(if (hwEnabled) "HW: On" else "HW: Off")
    }
}
