package com.ixvivo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable

private class TextStatusLabel(
    private val textHidden: Boolean
) : @Composable RowScope.() -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // Inverted: textHidden true shows "Text: Off", because the flag means hidden.
        Text(if (textHidden) "Text: Off" else "Text: On")
    }
}
