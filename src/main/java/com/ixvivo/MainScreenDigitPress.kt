/*
 * Binds one digit to the shared keypad states so that a key press can be passed around as a plain
 * no-argument callback.
 */
package com.ixvivo

import androidx.compose.runtime.MutableState
import com.ixvivo.KeypadPanelContent.Companion.onDigitPressed

internal class MainScreenDigitPress(
    private val digit: String,
    private val keypadCountdown: MutableState<Int>,
    private val keypadInput: MutableState<String>,
    private val keypadError: MutableState<String?>
) : () -> Unit {
    /**
     * Each press passes this digit and all three states to onDigitPressed.
     */
    override fun invoke() {
        onDigitPressed(
            keypadCountdown = keypadCountdown,
            keypadInput = keypadInput,
            keypadError = keypadError,
            digit = digit
        )
    }
}
