/*
 * Hides the keypad dialog by setting its visibility state to false.
 */
package com.ixvivo

import androidx.compose.runtime.MutableState

private class MainScreenHideKeypad(
    private val showKeypadDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showKeypadDialog.value = false
    }
}
