/*
 * Pairs a label with getter and setter callbacks for one Color value.
 */
package com.ixvivo

import androidx.compose.ui.graphics.Color

internal data class ThemeColorEntry(
    val label: String,
    val get: () -> Color,
    val set: (Color) -> Unit,
)
