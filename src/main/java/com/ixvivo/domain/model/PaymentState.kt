package com.ixvivo.domain.model

/**
 * Represents the current state of a payment session.
 */
enum class PaymentState {
    /**
     * Initial state, waiting for user interaction.
     */
    IDLE,

    /**
     * Payment is being processed.
     */
    PENDING,

    /**
     * Cancellation request was sent but vend lock is still active.
     */
    CANCELLING,

    /**
     * Hard vend lock remains after terminal failure/cancel state.
     */
    TERMINAL_LOCKED,

    /**
     * Payment completed successfully.
     */
    SUCCESS,

    /**
     * Payment failed or encountered an error.
     */
    FAILED,

    /**
     * Payment was cancelled.
     */
    CANCELLED
}
