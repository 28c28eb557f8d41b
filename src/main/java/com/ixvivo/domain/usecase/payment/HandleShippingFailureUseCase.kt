/*
 * Forwards a shipping error string unchanged to PaymentCoordinator.handleShippingFailure, so the
 * payment coordinator, not ShippingCoordinator, receives it.
 */
package com.ixvivo.domain.usecase.payment

import com.ixvivo.domain.service.PaymentCoordinator
import javax.inject.Inject

class HandleShippingFailureUseCase @Inject constructor(
    private val paymentCoordinator: PaymentCoordinator
) {
    operator fun invoke(error: String) {
        paymentCoordinator.handleShippingFailure(error)
    }
}
