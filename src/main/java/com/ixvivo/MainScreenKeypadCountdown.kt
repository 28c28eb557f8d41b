package com.ixvivo

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

private class MainScreenKeypadCountdown(
    private val keypadCountdown: MutableState<Int>,
    private val showKeypadDialog: MutableState<Boolean>
) {
    // Ticks once per second and closes the keypad dialog when the countdown runs out.
    suspend fun countDown() {
        // Resets to 60 seconds on every start, so restarting gives a full minute.
        keypadCountdown.value = 60
        // Stops early if the dialog closes meanwhile; that case is left untouched afterwards.
        while (showKeypadDialog.value && keypadCountdown.value > 0) {
            delay(1000)
            keypadCountdown.value -= 1
        }
        // Closes only on timeout, not after another close.
        if (showKeypadDialog.value && keypadCountdown.value <= 0) {
            showKeypadDialog.value = false
        }
    }
}
