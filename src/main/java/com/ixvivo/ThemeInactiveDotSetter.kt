/*
 * Writes a new inactive-dot color into AppColors, so later calls to the matching getter return it.
 */
package com.ixvivo

import androidx.compose.ui.graphics.Color
import com.ixvivo.config.AppColors

object ThemeInactiveDotSetter : (Color) -> Unit {
    override fun invoke(newValue: Color) {
        AppColors.inactiveDot = newValue
    }
}
