/*
 * Holds a numeric status together with a RetoolResponse that carries the product results.
 */
package com.ixvivo.data.network.model

data class DataWrapper(
    val status: Int,
    val body: RetoolResponse
)
