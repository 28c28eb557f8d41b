/*
 * Writes a new disabled-gray color into AppColors, so later calls to the matching getter return
 * it.
 */
package com.ixvivo

import androidx.compose.ui.graphics.Color
import com.ixvivo.config.AppColors

object ThemeDisabledGraySetter : (Color) -> Unit {
    override fun invoke(newValue: Color) {
        AppColors.disabledGray = newValue
    }
}
