/*
 * Wraps the payment view model's forced product-taken call as a no-argument function value.
 */
package com.ixvivo

import com.ixvivo.presentation.viewmodel.PaymentViewModel

internal class ForceProductTakenAction(val paymentViewModel: PaymentViewModel) : () -> Unit {
    override fun invoke() {
        paymentViewModel.forceProductTaken()
    }
}
