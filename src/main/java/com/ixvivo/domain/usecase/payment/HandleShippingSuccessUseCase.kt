/*
 * Notifies PaymentCoordinator of a successful shipment through handleShippingSuccess, so the
 * payment side, not ShippingCoordinator, receives it.
 */
package com.ixvivo.domain.usecase.payment

import com.ixvivo.domain.service.PaymentCoordinator
import javax.inject.Inject

class HandleShippingSuccessUseCase @Inject constructor(
    private val paymentCoordinator: PaymentCoordinator
) {
    operator fun invoke() {
        paymentCoordinator.handleShippingSuccess()
    }
}
