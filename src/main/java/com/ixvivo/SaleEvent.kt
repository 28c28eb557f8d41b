/*
 * One sale record as carried on SaleEventBus, with price kept as text.
 */
package com.ixvivo

data class SaleEvent(
    val machineTimeMs: Long,
    val slotNumber: Int,
    val price: String,
    val productId: String,
    val productName: String,
    val vendMethod: String
)
