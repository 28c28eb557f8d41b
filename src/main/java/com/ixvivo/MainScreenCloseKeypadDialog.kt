/*
 * Hides the keypad dialog by writing false into the visibility state it was given.
 */
package com.ixvivo

import androidx.compose.runtime.MutableState

internal class MainScreenCloseKeypadDialog(
    private val showKeypadDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showKeypadDialog.value = false
    }
}
