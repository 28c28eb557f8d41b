/*
 * Composable row label with an inverted flag: a true outOfStockHidden shows "OOS: Off", and false
 * shows "OOS: On".
 */
package com.ixvivo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable

internal class OutOfStockStatusLabel(
    private val outOfStockHidden: Boolean
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(if (outOfStockHidden) "OOS: Off" else "OOS: On")
    }
}
