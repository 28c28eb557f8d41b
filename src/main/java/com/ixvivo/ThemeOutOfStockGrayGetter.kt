/*
 * Reads the current out-of-stock gray color from the shared AppColors holder each time it is
 * called.
 */
package com.ixvivo

import androidx.compose.ui.graphics.Color
import com.ixvivo.config.AppColors

object ThemeOutOfStockGrayGetter : () -> Color {
    override fun invoke(): Color = AppColors.outOfStockGray
}
