/*
 * Reads the current soft blue color from the shared AppColors holder each time it is called.
 */
package com.ixvivo

import androidx.compose.ui.graphics.Color
import com.ixvivo.config.AppColors

object ThemeSoftBlueGetter : () -> Color {
    override fun invoke(): Color = AppColors.softBlue
}
