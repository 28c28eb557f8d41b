/*
 * Logs the raw result map that the vending library returns for a cancel sent after a failure.
 */
package com.ixvivo.data.payment

import com.ixvivo.MachineInfoLogger
import com.ys.libvending.YsResultListener

internal class MdbCancelResultListener : YsResultListener() {
    override fun OnResult(map: Map<Any?, Any?>?) {
        super.OnResult(map)
        MachineInfoLogger.log("PaymentCoordinator", "Cancel after failure OnResult(): $map")
    }
}
