/*
 * Writes a new main background color into AppColors, so later calls to the matching getter return
 * it.
 */
package com.ixvivo

import androidx.compose.ui.graphics.Color
import com.ixvivo.config.AppColors

object ThemeMainBackgroundSetter : (Color) -> Unit {
    override fun invoke(newValue: Color) {
        AppColors.mainBackground = newValue
    }
}
