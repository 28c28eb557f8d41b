/*
 * Declares the product store contract: suspending calls for loading, syncing, refreshing and stock
 * decrease, plus non-suspending reads of cached products, counts and stock by id.
 */
package com.ixvivo.domain.repository

import com.ixvivo.domain.model.Product

interface ProductRepository {
    suspend fun getProducts(): List<Product>
    fun getCachedProductsOnly(): List<Product>
    fun getCachedProductCount(): Int
    suspend fun performInitialSync(): Boolean
    suspend fun refreshProducts(): Boolean
    suspend fun performSilentBackgroundRefresh(): Boolean
    suspend fun forceRefreshProducts(): Boolean
    fun isProductInStock(productId: Long): Boolean
    suspend fun decreaseProductStock(productId: Long): Boolean
}
