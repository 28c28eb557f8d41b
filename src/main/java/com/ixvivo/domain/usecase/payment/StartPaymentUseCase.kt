/*
 * Hands the transaction id and optional product to PaymentCoordinator.startPayment; invoke gives
 * product no default, so callers must pass null explicitly.
 */
package com.ixvivo.domain.usecase.payment

import com.ixvivo.domain.model.Product
import com.ixvivo.domain.service.PaymentCoordinator
import javax.inject.Inject

class StartPaymentUseCase @Inject constructor(
    private val paymentCoordinator: PaymentCoordinator
) {
    operator fun invoke(transId: String, product: Product?) {
        paymentCoordinator.startPayment(transId, product)
    }
}
