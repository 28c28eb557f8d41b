/*
 * Shows a Compose Text that reads "Images: Off" when the constructor flag is true and "Images: On"
 * otherwise. The flag is fixed for each instance.
 */
package com.ixvivo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable

internal class ImagesHiddenLabel(private val imagesHidden: Boolean) {
    @Composable
    operator fun invoke(
        scope: RowScope
    ) {
        Text(if (imagesHidden) "Images: Off" else "Images: On")
    }
}
