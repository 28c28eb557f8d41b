package com.ixvivo.data.db

/**
 * Data class for inventory display
 */
data class InventoryItem(
    val slot: Int,
    val name: String,
    val price: String,
    val currentQty: Int,
    val maxQty: Int,
    val status: Int,
    val timestamp: String?
)
