/*
 * Renders one fixed keypad digit as large bold poppins text; as a RowScope extension, DigitLabel
 * can only be called inside a Row's content.
 */
package com.ixvivo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal class MainScreenDigitLabel(
    private val digit: String
) {
    @Composable
    fun RowScope.DigitLabel() {
        Text(
            text = digit,
            fontSize = 30.sp,
            fontFamily = poppins,
            fontWeight = FontWeight.Bold
        )
    }
}
