/*
 * Reads the current inactive-dot color from the shared AppColors holder each time it is called.
 */
package com.ixvivo

import androidx.compose.ui.graphics.Color
import com.ixvivo.config.AppColors

object ThemeInactiveDotGetter : () -> Color {
    override fun invoke(): Color = AppColors.inactiveDot
}
