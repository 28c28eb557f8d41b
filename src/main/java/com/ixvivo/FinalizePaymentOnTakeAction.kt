/*
 * Wraps the payment view model's finalize-on-take call as a no-argument function value.
 */
package com.ixvivo

import com.ixvivo.presentation.viewmodel.PaymentViewModel

internal class FinalizePaymentOnTakeAction(val paymentViewModel: PaymentViewModel) : () -> Unit {
    override fun invoke() {
        paymentViewModel.finalizePaymentOnTakeProduct()
    }
}
