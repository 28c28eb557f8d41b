/*
 * Shows a Compose Text that reads "Overlays: Off" when the constructor flag is true and "Overlays:
 * On" otherwise. The flag is fixed for each instance.
 */
package com.ixvivo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable

internal class OverlaysHiddenLabel(private val overlaysHidden: Boolean) {
    @Composable
    operator fun invoke(
        scope: RowScope
    ) {
        Text(if (overlaysHidden) "Overlays: Off" else "Overlays: On")
    }
}
