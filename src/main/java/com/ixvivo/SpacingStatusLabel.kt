/*
 * Composable row label with an inverted flag: a true spacingDisabled shows "Spacing: Off", and
 * false shows "Spacing: On".
 */
package com.ixvivo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable

internal class SpacingStatusLabel(
    private val spacingDisabled: Boolean
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(if (spacingDisabled) "Spacing: Off" else "Spacing: On")
    }
}
