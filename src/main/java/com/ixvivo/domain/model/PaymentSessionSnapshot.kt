/*
 * Immutable view of a payment session whose flags all derive from state: any non-IDLE state, even
 * SUCCESS or FAILED, keeps selection locked.
 */
package com.ixvivo.domain.model

data class PaymentSessionSnapshot(
    val state: PaymentState = PaymentState.IDLE,
    val product: Product? = null,
    val amount: String? = null,
    val transId: String? = null,
    val statusMessage: String? = null
) {
    val selectionLocked: Boolean
        get() = state != PaymentState.IDLE

    val cancelInFlight: Boolean
        get() = state == PaymentState.CANCELLING

    val terminalLocked: Boolean
        get() = state == PaymentState.TERMINAL_LOCKED
}
