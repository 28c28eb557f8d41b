/*
 * Callback that selects the theme at its fixed index by writing that index into shared state.
 */
package com.ixvivo

import androidx.compose.runtime.MutableState

internal class SelectThemeAction(
    private val index: Int,
    private val selectedThemeIndex: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        selectedThemeIndex.value = index
    }
}
