package com.ixvivo.domain.service

import com.ixvivo.domain.model.Product

/**
 * Domain-level interface for shipping operations
 */
interface ShippingCoordinator {
    /**
     * Ship a product
     */
    suspend fun shipProduct(product: Product)
}
