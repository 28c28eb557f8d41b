/*
 * Pairs a text status with the list of ProductResponse items it returns.
 */
package com.ixvivo.data.network.model

data class RetoolResponse(
    val status: String,
    val results: List<ProductResponse>
)
