/*
 * Passes a payment failure message unchanged to PaymentCoordinator.handlePaymentFailure, so any
 * handling of the text happens in the coordinator.
 */
package com.ixvivo.domain.usecase.payment

import com.ixvivo.domain.service.PaymentCoordinator
import javax.inject.Inject

class HandlePaymentFailureUseCase @Inject constructor(
    private val paymentCoordinator: PaymentCoordinator
) {
    operator fun invoke(message: String) {
        paymentCoordinator.handlePaymentFailure(message)
    }
}
