/*
 * Logs the vending library's cancel-resend result map and records it with the transaction id in
 * the coordinator's payment diagnostics, writing a missing id as null.
 */
package com.ixvivo.data.payment

import com.ixvivo.MachineInfoLogger
import com.ys.libvending.YsResultListener

internal class CancelResendResultListener(
    private val coordinator: PaymentCoordinatorImpl,
    private val transId: String?,
) : YsResultListener() {
    override fun OnResult(map: Map<Any?, Any?>?) {
        super.OnResult(map)
        MachineInfoLogger.log("PaymentCoordinator", "Cancel resend result: $map")
        coordinator.recordPaymentDiag("CANCEL_RESEND_RESULT transId=${transId ?: "null"} map=${map}")
    }
}
