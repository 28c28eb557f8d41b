/*
 * Resets the keypad by emptying the entered digits and clearing any error message shown with them.
 */
package com.ixvivo

import androidx.compose.runtime.MutableState

internal class MainScreenClearKeypad(
    private val keypadInput: MutableState<String>,
    private val keypadError: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        keypadInput.value = ""
        keypadError.value = null
    }
}
