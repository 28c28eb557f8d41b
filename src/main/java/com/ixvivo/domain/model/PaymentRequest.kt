/*
 * Carries one payment's slot, amount text, transaction id, timeout and cabinet.
 */
package com.ixvivo.domain.model

data class PaymentRequest(
    val slotNo: Int,
    val amount: String,
    val transId: String,
    val timeoutSeconds: Int = 60,
    val cabinetIndex: Int = 0
)
