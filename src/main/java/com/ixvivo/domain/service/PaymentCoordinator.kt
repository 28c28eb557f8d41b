package com.ixvivo.domain.service

import com.ixvivo.domain.model.PaymentResult
import com.ixvivo.domain.model.PaymentSessionSnapshot
import com.ixvivo.domain.model.Product
import com.ixvivo.domain.model.ShippingState
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Domain-level interface for payment operations
 * Allows use cases to control payment flow without depending on infrastructure services
 */
interface PaymentCoordinator {
    /**
     * SharedFlow, so results are events; collectors that subscribe late may miss earlier ones.
     */
    val paymentResult: SharedFlow<PaymentResult>
    /**
     * StateFlow always holds the latest session snapshot, so new collectors see the current state
     * at once.
     */
    val paymentSession: StateFlow<PaymentSessionSnapshot>

    val shippingState: SharedFlow<ShippingState>

    /**
     * A null product is allowed; startPayment can begin with no product attached.
     */
    fun startPayment(transId: String, product: Product? = null)
    fun requestCardPayment(product: Product, amount: String)
    /**
     * A null transIdOverride falls back to the implementation's own choice of transaction id.
     */
    fun cancelCardPayment(transIdOverride: String? = null)
    /** Cancels the card payment without probing the terminal. */
    fun cancelCardPaymentNoProbe(transIdOverride: String? = null)
    fun showVendingProduct(product: Product)
    fun handlePaymentSuccess(message: String)
    fun handlePaymentFailure(message: String)
    fun handlePaymentCancelled()
    fun handleProductTaken()
    fun handleShippingSuccess()
    fun handleShippingFailure(error: String)
    /** Clears the payment lock and returns a report message. */
    fun forceClearPaymentLock(reason: String = "operator override"): String
    fun getCurrentTransId(): String
    fun cleanup()
    /** True while the payment is in the phase that waits for the product to be taken. */
    fun isInTakeProductPhase(): Boolean

    /** True while a payment is in progress. */
    fun isPaymentActive(): Boolean

    fun noteUserInteraction()

    fun initialize()

    /**
     * Returns a text report of the mode change rather than a Boolean.
     */
    fun setPaymentTestingMode(enabled: Boolean): String
}
