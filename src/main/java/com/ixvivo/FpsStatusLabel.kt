/*
 * Composable row label showing "FPS: On" or "FPS: Off", following the showFps flag fixed at
 * construction.
 */
package com.ixvivo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable

internal class FpsStatusLabel(
    private val showFps: Boolean
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(if (showFps) "FPS: On" else "FPS: Off")
    }
}
