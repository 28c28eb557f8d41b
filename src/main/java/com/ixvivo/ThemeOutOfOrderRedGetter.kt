/*
 * Reads the current out-of-order red color from the shared AppColors holder each time it is
 * called.
 */
package com.ixvivo

import androidx.compose.ui.graphics.Color
import com.ixvivo.config.AppColors

object ThemeOutOfOrderRedGetter : () -> Color {
    override fun invoke(): Color = AppColors.outOfOrderRed
}
