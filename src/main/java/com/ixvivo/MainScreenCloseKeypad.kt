/*
 * Closes the keypad dialog by setting its shared visibility flag to false.
 */
package com.ixvivo

import androidx.compose.runtime.MutableState

internal class MainScreenCloseKeypad(
    private val showKeypadDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showKeypadDialog.value = false
    }
}
