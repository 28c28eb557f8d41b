/*
 * Binds the 0 key to onDigitPressed, passing the keypad's countdown, input and error state, as a
 * no-argument function value.
 */
package com.ixvivo

import androidx.compose.runtime.MutableState
import com.ixvivo.KeypadPanelContent.Companion.onDigitPressed

internal class KeypadDigitZeroAction(val keypadCountdown: MutableState<Int>, val keypadInput: MutableState<String>, val keypadError: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        onDigitPressed(keypadCountdown, keypadInput, keypadError, "0")
    }
}
