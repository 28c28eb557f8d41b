/*
 * Composable row label showing "Limit: On" when item limiting is enabled and "Limit: Off"
 * otherwise.
 */
package com.ixvivo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable

internal class LimitStatusLabel(
    private val limitItemsEnabled: Boolean
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(if (limitItemsEnabled) "Limit: On" else "Limit: Off")
    }
}
