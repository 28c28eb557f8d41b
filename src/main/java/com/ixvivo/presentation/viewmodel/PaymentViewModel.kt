/*
 * Forwards the payment screen's actions to PaymentCoordinator and exposes the coordinator's result
 * and session flows directly, so the view model holds no payment state of its own. startPayment
 * strips the currency prefix from the product price and asks for a card payment. cancelPayment and
 * forceProductTaken delegate straight to the coordinator. The remaining actions only log.
 */
package com.ixvivo.presentation.viewmodel

import androidx.lifecycle.ViewModel
import com.ixvivo.MachineInfoLogger
import com.ixvivo.MachineSettingsStore
import com.ixvivo.domain.model.PaymentResult
import com.ixvivo.domain.model.PaymentSessionSnapshot
import com.ixvivo.domain.model.Product
import com.ixvivo.domain.service.PaymentCoordinator
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

@HiltViewModel
class PaymentViewModel @Inject constructor(
    private val paymentCoordinator: PaymentCoordinator
) : ViewModel() {

    /**
     * This is the coordinator's own flow object, so every collector here observes the same
     * emissions as any other coordinator client.
     */
    val paymentResult: SharedFlow<PaymentResult> = paymentCoordinator.paymentResult
    
    val paymentSession: StateFlow<PaymentSessionSnapshot> = paymentCoordinator.paymentSession
    
    fun startPayment(product: Product) {
        MachineInfoLogger.log("PaymentViewModel", "Starting payment for product: ${product.name}")
        // The amount stays a string after the prefix is stripped. toInt on the product id throws
        // NumberFormatException for a non-numeric id, and that happens before any payment request
        // is made.
        val amount = MachineSettingsStore.stripLeadingCurrency(product.price)
        val slotNumber = product.id.toInt()
        MachineInfoLogger.log("PaymentViewModel", "Starting MDB pay request: slot=$slotNumber amount=$amount")

        paymentCoordinator.requestCardPayment(product, amount)
    }
    
    fun cancelPayment() {
        MachineInfoLogger.log("PaymentViewModel", "Request cancel pay button clicked")
        paymentCoordinator.cancelCardPayment()
    }
    
    fun finalizePaymentOnTakeProduct() {
        MachineInfoLogger.log("PaymentViewModel", "Finalizing transaction on take product")
    }

    fun forceProductTaken() {
        MachineInfoLogger.log("PaymentViewModel", "Forcing product taken (auto-close)")
        // This tells the coordinator the product was taken, without waiting for a real take event.
        paymentCoordinator.handleProductTaken()
    }

    fun runPaymentDebug(caseId: Int, _slotNo: Int, _amount: String) {
        MachineInfoLogger.log("PaymentViewModel", "Payment debug disabled in raw mode (case=$caseId)")
    }
}
