/*
 * Declares the card-payment operations (start, cancel, report success), each reporting its outcome
 * to the given YsResultListener.
 */
package com.ixvivo.hardware.payment

import com.ixvivo.domain.model.PaymentRequest
import com.ys.libvending.YsResultListener

interface MdbGateway {
    fun startCardPayment(request: PaymentRequest, listener: YsResultListener)
    fun cancelCardPayment(transId: String, listener: YsResultListener)
    fun reportCardPaymentSuccess(slotNo: Int, amount: String, listener: YsResultListener)
}
