/*
 * Composable row label that shows a theme color entry's own label text at a 12 sp font size.
 */
package com.ixvivo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal class ThemeEntryLabel(
    private val entry: ThemeColorEntry
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(text = entry.label, fontSize = 12.sp)
    }
}
