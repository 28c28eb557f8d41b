package com.ixvivo.data.repository

import android.util.Log
import com.ixvivo.data.db.ProductDatabase
import com.ixvivo.data.model.InventoryRecord
import com.ixvivo.data.network.NetworkProductFetcher
import com.ixvivo.data.network.model.ProductResponse
import com.ixvivo.domain.model.Product
import com.ixvivo.domain.repository.ProductRepository
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Implementation of the ProductRepository interface.
 * Handles product data operations between network and local database sources.
 */
@Singleton
class ProductRepositoryImpl @Inject constructor(
    private val database: ProductDatabase,
    private val networkFetcher: NetworkProductFetcher
) : ProductRepository {

    companion object {
        private const val REFRESH_THRESHOLD_HOURS = 12
        private const val TAG = "ProductRepository"
    }

    /**
     * Get products either from network or cache.
     * If the cache is populated, returns from cache; otherwise fetches from network.
     */
    override suspend fun getProducts(): List<Product> = withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, "Getting products")
            
            // If we need fresh data
            if (shouldRefreshData()) {
                Log.d(TAG, "Data is stale or empty, fetching from API")
                // An empty network result is not saved, so the existing cache is left in place and
                // the code falls through to read it.
                val networkProducts = networkFetcher.fetchProducts()
                
                if (networkProducts.isNotEmpty()) {
                    Log.d(TAG, "Saving ${networkProducts.size} products to database")
                    database.saveProducts(networkProducts)
                    return@withContext networkProducts
                }
            }
            
            // If network fetch failed or wasn't needed, use cache
            val cachedProducts = database.getAllProducts()
            if (cachedProducts.isEmpty()) {
                Log.w(TAG, "Database cache is empty")
            }
            if (cachedProducts.isNotEmpty()) {
                Log.d(TAG, "Using ${cachedProducts.size} cached products")
                return@withContext cachedProducts
            }
            
            // If we have no cached data either, try network as last resort
            Log.d(TAG, "Cache is empty, trying API as last resort")
            // This second fetch is reached only when the cache is empty. If shouldRefreshData was
            // already true, this is a repeat of a fetch that just returned nothing.
            val apiProducts = networkFetcher.fetchProducts()
            
            if (apiProducts.isNotEmpty()) {
                database.saveProducts(apiProducts)
                return@withContext apiProducts
            }
            
            // If all else fails, return empty list
            Log.w(TAG, "Could not get products from API or database")
            return@withContext emptyList()
            
        } catch (e: Exception) {
            // On any exception the fallback reads the database outside the try, so a database
            // failure here propagates to the caller.
            Log.e(TAG, "Error getting products", e)
            
            // On error, try using cached data
            return@withContext database.getAllProducts()
        }
    }

    /**
     * Force refresh products from the API.
     */
    override suspend fun refreshProducts(): Boolean = withContext(Dispatchers.IO) {
        try {
            Log.i(TAG, "Starting API product refresh")
            val networkProducts = networkFetcher.fetchProducts()
            Log.i(TAG, "API fetch returned ${networkProducts.size} products")
            
            if (networkProducts.isNotEmpty()) {
                Log.i(TAG, "Saving ${networkProducts.size} fresh products to database")
                database.saveProducts(networkProducts)
                Log.i(TAG, "Products successfully saved to database")
                
                // Update inventory data from raw responses (timestamps, quantities, etc.)
                val rawResponses = networkFetcher.getLastRawResponses()
                Log.i(TAG, "Got ${rawResponses.size} raw API responses for inventory data")
                // Inventory failures are swallowed inside updateInventoryData, so true can be
                // returned even if no slot was updated.
                updateInventoryData(rawResponses)
                
                // Final verification
                val finalCount = database.getProductCount()
                Log.i(TAG, "After refresh, database contains $finalCount products")
                return@withContext true
            } else {
                Log.w(TAG, "API refresh returned 0 products")
                return@withContext false
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error refreshing products", e)
            return@withContext false
        }
    }
    
    /**
     * Force a complete database rebuild from API data.
     * This ensures all inventory data is properly populated from the API.
     */
    override suspend fun forceRefreshProducts(): Boolean = withContext(Dispatchers.IO) {
        try {
            Log.i(TAG, "Performing complete database rebuild from API")
            
            // Fetch fresh data from API
            val products = networkFetcher.fetchProducts()
            Log.i(TAG, "API fetch returned ${products.size} products")
            
            if (products.isNotEmpty()) {
                // Save base products first
                Log.i(TAG, "Saving ${products.size} products to database")
                // Base rows are saved before the inventory rebuild. If the rebuild fails, the
                // saved products remain and the method returns false.
                database.saveProducts(products)
                Log.i(TAG, "Products saved to database successfully")
                
                // Get raw responses and force update inventory data
                val rawResponses = networkFetcher.getLastRawResponses()
                if (rawResponses.isNotEmpty()) {
                    Log.i(TAG, "Got ${rawResponses.size} products from API, rebuilding database")
                    
                    // Force update the database with inventory data from API responses
                    try {
                        // Unlike updateInventoryData, a failure mapping or writing any single
                        // record aborts the whole rebuild rather than skipping that slot.
                        val inventoryRecords = rawResponses.map { response ->
                            InventoryRecord(
                                slot = response.slot,
                                productName = response.product_name,
                                description = response.description,
                                price = response.price,
                                productImageUrl = response.product_image_url,
                                currentQty = response.cur_qty,
                                maxQty = response.max_qty,
                                slotStatus = resolveSlotStatus(response),
                                timestamp = response.timestamp
                            )
                        }
                        
                        Log.i(TAG, "Mapped ${inventoryRecords.size} responses to database format")
                        database.rebuildInventoryData(inventoryRecords)
                        Log.i(TAG, "Database rebuild completed successfully")
                    } catch (e: Exception) {
                        Log.e(TAG, "Error during database rebuild", e)
                        return@withContext false
                    }
                    
                    // Verify the inventory data was actually updated
                    val sampleResponses = rawResponses.take(5) // Log first 5 for verification
                    sampleResponses.forEach { response ->
                        Log.i(TAG, "Sample data - Slot ${response.slot}: ${response.cur_qty}/${response.max_qty}")
                    }
                    
                    // Final verification
                    val finalCount = database.getProductCount()
                    Log.i(TAG, "After rebuild, database contains $finalCount products")
                    return@withContext true
                } else {
                    // Products are already saved at this point, so false here does not mean the
                    // database is unchanged.
                    Log.w(TAG, "API returned products but no raw responses for inventory")
                    return@withContext false
                }
            } else {
                Log.w(TAG, "API returned 0 products")
                return@withContext false
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error during force refresh", e)
            return@withContext false
        }
    }

    /**
     * Update product inventory data from API responses
     * Called during refresh to capture timestamp and other inventory data
     */
    private fun updateInventoryData(productResponses: List<ProductResponse>) {
        if (productResponses.isEmpty()) {
            Log.w(TAG, "No inventory data to update (empty responses)")
            return
        }
        
        Log.d(TAG, "Updating inventory data for ${productResponses.size} products")
        try {
            var updatedCount = 0
            
            for (response in productResponses) {
                Log.d(TAG, "Repository updating inventory - Slot: ${response.slot}, " +
                          "Name: ${response.product_name}, " +
                          "Qty: ${response.cur_qty}/${response.max_qty}")
                
                // Per-slot error handling so one failing slot doesn't stop the rest
                try {
                    database.updateInventoryData(
                        slot = response.slot,
                        currentQty = response.cur_qty,
                        maxQty = response.max_qty,
                        slotStatus = resolveSlotStatus(response),
                        timestamp = response.timestamp ?: ""
                    )
                    
                    updatedCount++
                    
                    // Log the updated values for debugging - only log status, not name
                    Log.d(TAG, "Updated inventory for slot ${response.slot}: " +
                              "qty=${response.cur_qty}/${response.max_qty}, " +
                              "status=${resolveSlotStatus(response)}")
                } catch (e: Exception) {
                    Log.e(TAG, "Error updating inventory for slot ${response.slot}", e)
                }
            }
            
            Log.d(TAG, "Inventory data updated successfully: $updatedCount of ${productResponses.size}")
        } catch (e: Exception) {
            Log.e(TAG, "Error updating inventory data", e)
        }
    }

    /**
     * Get the number of cached products.
     */
    override fun getCachedProductCount(): Int {
        return database.getProductCount()
    }
    
    /**
     * Check if we should fetch fresh data from the network.
     * Returns true if the database is empty.
     */
    private fun shouldRefreshData(): Boolean {
        // Staleness is judged only by an empty table; REFRESH_THRESHOLD_HOURS is not consulted, so
        // a populated cache is never refetched by getProducts.
        return database.getProductCount() == 0
    }

    /**
     * Resolve the slot status from API responses
     * Handles various status formats and falls back to the numeric slot status
     */
    private fun resolveSlotStatus(response: ProductResponse): Int {
        val normalized = response.status?.trim()?.lowercase()
        // Status text wins over the numeric slot_status: it is trimmed and lowercased, so
        // "In-Stock " and "in_stock" both map to 1. Underscore, hyphen and joined spellings are
        // accepted for each value. Unknown or null text falls through to the numeric field.
        when (normalized) {
            "free_account_required", "free-account-required", "freeaccountrequired" -> return 4
            "promo_code_only", "promo-code-only", "promocodeonly" -> return 3
            "out_of_order", "out-of-order", "outoforder" -> return 2
            "active", "in_stock", "available", "in-stock", "instock", "normal" -> return 1
        }

        // Only 2, 3 and 4 pass through; any other number, including 0 or negative, becomes 1, so
        // the result is always in 1..4.
        return when (response.slot_status) {
            4 -> 4
            3 -> 3
            2 -> 2
            else -> 1
        }
    }

    /**
     * Get products from database cache only, even if expired
     */
    override fun getCachedProductsOnly(): List<Product> {
        // This never throws; any database error yields an empty list, which callers cannot tell
        // apart from an empty cache.
        return try {
            val products = database.getAllProducts()
            Log.d(TAG, "Retrieved ${products.size} cached products from database")
            products
        } catch (e: Exception) {
            Log.e(TAG, "Error getting cached products", e)
            emptyList()
        }
    }

    /**
     * Perform initial sync from API to database.
     * Populates the database with fresh data.
     */
    override suspend fun performInitialSync(): Boolean = withContext(Dispatchers.IO) {
        Log.i(TAG, "Starting complete initial sync from API to database")
        
        return@withContext try {
            // Step 1: Fetch fresh product data from API
            Log.d(TAG, "Fetching fresh product data from API...")
            val products = networkFetcher.fetchProducts()
            
            if (products.isEmpty()) {
                Log.w(TAG, "API returned no products during initial sync")
                return@withContext false
            }
            
            Log.i(TAG, "API returned ${products.size} products")
            
            // Step 2: Get raw responses for inventory data  
            val rawResponses = networkFetcher.getLastRawResponses()
            Log.i(TAG, "Got ${rawResponses.size} raw responses with inventory data")
            
            // Step 3: Save base product data first
            Log.d(TAG, "Saving ${products.size} products to database...")
            database.saveProducts(products)
            
            // Step 4: Update with inventory data (stock levels, etc.)
            if (rawResponses.isNotEmpty()) {
                Log.d(TAG, "Updating inventory data for ${rawResponses.size} products...")
                updateInventoryData(rawResponses)
            }
            
            // Step 5: Verify sync was successful
            val finalCount = database.getProductCount()
            Log.i(TAG, "Initial sync completed. Database now contains $finalCount products")
            
            // Log a few sample products for verification
            database.getAllProducts().take(3).forEach { product ->
                Log.d(TAG, "Sample product: Slot ${product.id} - ${product.name} - ${product.price}")
            }
            
            // Success depends on the row count after saving, not on the inventory update, which
            // cannot signal failure.
            return@withContext finalCount > 0
            
        } catch (e: Exception) {
            Log.e(TAG, "Error during initial sync", e)
            return@withContext false
        }
    }

    /**
     * Perform a quiet background refresh of products and inventory data.
     */
    override suspend fun performSilentBackgroundRefresh(): Boolean = withContext(Dispatchers.IO) {
        Log.d(TAG, "Starting silent background refresh...")
        
        return@withContext try {
            // Fetch fresh data from API in background
            val products = networkFetcher.fetchProducts()
            
            if (products.isNotEmpty()) {
                // Update database silently
                database.saveProducts(products)
                
                // Update inventory data
                val rawResponses = networkFetcher.getLastRawResponses()
                // An empty raw list skips the inventory update, yet the refresh still reports true
                // because products were saved.
                if (rawResponses.isNotEmpty()) {
                    updateInventoryData(rawResponses)
                }
                
                Log.d(TAG, "Silent background refresh completed successfully")
                return@withContext true
            } else {
                Log.w(TAG, "Silent background refresh: API returned no products")
                return@withContext false
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error during silent background refresh", e)
            return@withContext false
        }
    }

    /**
     * Decrease the stock quantity of a product
     * @param productId The ID of the product that was vended
     * @return True if stock was successfully decreased, false otherwise
     */
    override suspend fun decreaseProductStock(productId: Long): Boolean = withContext(Dispatchers.IO) {
        return@withContext try {
            // The Long id is narrowed with toInt(); ids above Int.MAX_VALUE wrap to a different
            // value. Success means the returned quantity is zero or more, so a negative result
            // counts as failure.
            val newQuantity = database.decreaseProductQuantity(productId.toInt())
            Log.d(TAG, "Decreased stock for product $productId, new quantity: $newQuantity")
            newQuantity >= 0
        } catch (e: Exception) {
            Log.e(TAG, "Error decreasing product stock for ID $productId", e)
            false
        }
    }

    /**
     * Check if a product is in stock based on database quantity
     * @param productId The ID of the product to check
     * @return True if product is in stock, false otherwise
     */
    override fun isProductInStock(productId: Long): Boolean {
        return try {
            // This loads every product to find one id, so its cost grows with the size of the
            // cache.
            val product = database.getAllProducts().find { it.id == productId }
            // Check if product exists and has been marked as out of stock (based on database quantity)
            val inStock = product != null && !product.isOutOfStock
            Log.d(TAG, "Product $productId in stock check: $inStock (qty: ${product?.currentQty ?: "N/A"})")
            inStock
        } catch (e: Exception) {
            Log.e(TAG, "Error checking stock for product $productId", e)
            false
        }
    }
}
