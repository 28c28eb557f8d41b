package com.ixvivo.domain.model

/**
 * Domain result from payment layer.
 */
sealed class PaymentResult {

    /**
     * Success and Failure both carry a message; Cancelled carries none.
     */
    data class Success(val message: String) : PaymentResult()

    data class Failure(val message: String) : PaymentResult()

    object Cancelled : PaymentResult()
}
