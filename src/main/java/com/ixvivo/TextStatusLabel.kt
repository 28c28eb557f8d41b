/*
 * Composable row label with an inverted flag: a true textHidden shows "Text: Off", and false shows
 * "Text: On".
 */
package com.ixvivo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable

internal class TextStatusLabel(
    private val textHidden: Boolean
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(if (textHidden) "Text: Off" else "Text: On")
    }
}
