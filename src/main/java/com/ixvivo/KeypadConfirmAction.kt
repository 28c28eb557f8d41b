/*
 * Checks the keypad entry as a slot number, then either writes an error to keypadError or selects
 * the matching product. The checks run in a fixed order: the range, then the global slot-disable
 * flag, then the product lookup, then whether a payment is pending. Only input that passes all
 * four sets the selection and closes the dialog.
 */
package com.ixvivo

import androidx.compose.runtime.MutableState
import com.ixvivo.KeypadPanelContent.Companion.resetKeypadTimer
import androidx.compose.runtime.State

import com.ixvivo.domain.model.Product
import com.ixvivo.presentation.state.MainUiState

internal class KeypadConfirmAction(val keypadCountdown: MutableState<Int>, val keypadInput: MutableState<String>, val keypadError: MutableState<String?>, val allSlotsDisabled: MutableState<Boolean>, val comingSoonActive: MutableState<Boolean>, val comingSoonMessage: MutableState<String>, val globalSlotDisableReason: MutableState<String?>, val uiState: State<MainUiState>, val paymentPendingProduct: MutableState<Product?>, val showKeypadDialog: MutableState<Boolean>, val selectedProductId: MutableState<Long?>, val selectedProductNonce: MutableState<Int>) : () -> Unit {
    override fun invoke() {
        resetKeypadTimer(keypadCountdown)
        val slotNumber = keypadInput.value.toIntOrNull()
        // Empty or non-numeric input gives null. Leading zeros are accepted, so "07" selects slot
        // 7.
        if (slotNumber == null || slotNumber !in 1..60) {
            keypadError.value = "Enter a number from 1 to 60"
        } else {
            if (allSlotsDisabled.value) {
                // The coming-soon text takes priority over the stored disable reason. The fixed
                // fallback applies only when both are absent.
                keypadError.value = if (comingSoonActive.value) comingSoonMessage.value else (globalSlotDisableReason.value ?: "Payment Terminal not ready")
            } else {
                val product = uiState.value.products.firstOrNull { it.id.toInt() == slotNumber }
                if (product == null) {
                    keypadError.value = "No product found for slot $slotNumber"
                } else if (paymentPendingProduct.value != null) {
                    MachineInfoLogger.log("MainScreen", "Ignoring keypad confirm during active payment flow")
                    showKeypadDialog.value = false
                } else {
                    selectedProductId.value = product.id
                    // Bumping the nonce changes state even when the same product id is chosen
                    // twice in a row.
                    selectedProductNonce.value += 1
                    showKeypadDialog.value = false
                }
            }
        }
    }
}
