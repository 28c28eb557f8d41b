/*
 * Opens the debug unlock dialog on the fifth machine-id tap, as long as each gap is at most 2.5
 * seconds. It resets the count and clears the password and error first.
 */
package com.ixvivo

import android.os.SystemClock

import androidx.compose.runtime.MutableState

internal class MachineIdTapAction(val lastMachineIdTapAtMs: MutableState<Long>, val machineIdTapCount: MutableState<Int>, val debugUnlockPassword: MutableState<String>, val debugUnlockError: MutableState<String?>, val showDebugUnlockDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        val now = SystemClock.elapsedRealtime()
        // A longer gap restarts the count: taps at 0, 1, 2 and 3 s followed by one at 6 s leave
        // the count at 1.
        if (now - lastMachineIdTapAtMs.value > 2500L) {
            machineIdTapCount.value = 0
        }
        lastMachineIdTapAtMs.value = now
        machineIdTapCount.value = machineIdTapCount.value + 1
        if (machineIdTapCount.value >= 5) {
            machineIdTapCount.value = 0
            debugUnlockPassword.value = ""
            debugUnlockError.value = null
            showDebugUnlockDialog.value = true
        }
    }
}
