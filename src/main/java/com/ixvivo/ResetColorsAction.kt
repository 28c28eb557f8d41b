/*
 * Singleton callback that restores AppColors to its defaults whenever it is invoked.
 */
package com.ixvivo

import com.ixvivo.config.AppColors

internal object ResetColorsAction : () -> Unit {
    override fun invoke() = AppColors.resetToDefaults()
}
