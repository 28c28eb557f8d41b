package com.ixvivo.data.model

/**
 * Inventory row that carries the full product metadata for a slot.
 */
data class InventoryRecord(
    val slot: Int,
    val productName: String,
    val description: String?,
    val price: Double,
    val productImageUrl: String?,
    val currentQty: Int,
    val maxQty: Int,
    val slotStatus: Int,
    val timestamp: String?
)
