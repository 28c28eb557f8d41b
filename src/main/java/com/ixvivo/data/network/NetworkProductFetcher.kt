/*
 * Posts the machine code to the products endpoint and turns the JSON reply into domain Product
 * objects, running the blocking call on the IO dispatcher. The body is tried against three
 * response shapes in turn. The parsed rows are kept for getLastRawResponses and then mapped, with
 * each slot's status reduced to a number by resolveSlotStatus. Failures at the HTTP, network or
 * parsing step are logged and give an empty list instead of an exception, so callers see the same
 * result for an outage as for an empty catalogue.
 */
package com.ixvivo.data.network

import android.util.Log
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import com.ixvivo.config.AppSecrets
import com.ixvivo.data.network.model.ApiResponse
import com.ixvivo.data.network.model.NestedApiResponse
import com.ixvivo.data.network.model.ProductResponse
import com.ixvivo.data.network.model.RetoolResponse
import com.ixvivo.domain.model.Product
import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Fetches all products from the backend API including inventory data
 */
@Singleton
class NetworkProductFetcher @Inject constructor(
    private val appSecrets: AppSecrets
) {
    /**
     * Shared between calls, it starts empty and is replaced only after a successful response with
     * a body, so after a failed fetch it still holds the previous result.
     */
    private var lastRawResponses: List<ProductResponse> = emptyList()
    
    /**
     * Fetch all available products from the API
     */
    suspend fun fetchProducts(): List<Product> = withContext(Dispatchers.IO) {
        Log.d("NetworkProductFetcher", "Fetching products from API")
        
        // A new client is built on every call, with 15-second connect, read and write timeouts.
        val client = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .build()
            
        // Create JSON payload with machine_id
        val jsonPayload = JSONObject().apply {
            // The request carries the formatted machine code rather than the numeric machineId.
            put("machine_id", appSecrets.machineCode)
        }
        
        val mediaType = "application/json; charset=utf-8".toMediaType()
        val requestBody = jsonPayload.toString().toRequestBody(mediaType)
        
        val request = Request.Builder()
            .url(appSecrets.productsApiUrl)
            .addHeader("X-Workflow-Api-Key", appSecrets.productsApiKey)
            .addHeader("Content-Type", "application/json")
            .post(requestBody)
            .build()
            
        try {
            // execute() blocks until the reply arrives or a timeout fires, which is why the whole
            // function runs inside withContext(Dispatchers.IO).
            val response = client.newCall(request).execute()
            val body = response.body?.string()
            
            // A non-2xx status or a missing body goes to the else branch, which logs the status
            // message and returns an empty list.
            if (response.isSuccessful && body != null) {
                Log.d("NetworkProductFetcher", "API response body (first 500): ${body.take(500)}...")
                
                val moshi = Moshi.Builder()
                    .add(KotlinJsonAdapterFactory())
                    .build()
                val retoolAdapter = moshi.adapter(RetoolResponse::class.java)
                val apiAdapter = moshi.adapter(ApiResponse::class.java)
                val nestedAdapter = moshi.adapter(NestedApiResponse::class.java)
                
                // Try the nested format first, then the plain Retool format, then the generic API format
                val parsedProducts = try {
                    // Each stage falls through via ifEmpty, so the next shape is tried both when
                    // parsing throws and when it succeeds with no results; if all three come back
                    // empty, the result is an empty list.
                    val nested = nestedAdapter.fromJson(body)
                    nested?.data?.body?.results ?: emptyList()
                } catch (e: Exception) {
                    Log.e("NetworkProductFetcher", "Nested parsing failed", e)
                    emptyList()
                }.ifEmpty {
                    try {
                        val retool = retoolAdapter.fromJson(body)
                        retool?.results ?: emptyList()
                    } catch (e: Exception) {
                        Log.e("NetworkProductFetcher", "Retool parsing failed", e)
                        emptyList()
                    }.ifEmpty {
                        try {
                            val api = apiAdapter.fromJson(body)
                            api?.data ?: emptyList()
                        } catch (e: Exception) {
                            Log.e("NetworkProductFetcher", "API parsing failed", e)
                            emptyList()
                        }
                    }
                }.also { 
                    Log.d("NetworkProductFetcher", "Parsed ${it.size} products from API")
                    if (it.isEmpty()) Log.w("NetworkProductFetcher", "API returned 0 products")
                }
                
                // It is stored before mapping, so getLastRawResponses returns the same rows, in
                // the same order, that the returned Products are built from.
                lastRawResponses = parsedProducts
                Log.d("NetworkProductFetcher", "Received ${parsedProducts.size} products with inventory data")
                
                // Logs each row with its resolved status; a null status text is logged as
                // "numeric".
                parsedProducts.forEach { pr ->
                    val normalized = resolveSlotStatus(pr.slot_status, pr.status)
                    Log.d(
                        "NetworkProductFetcher",
                        "API data - Slot: ${pr.slot}, Name: ${pr.product_name}, Qty: ${pr.cur_qty}/${pr.max_qty}, " +
                                "Status: $normalized (${pr.status ?: "numeric"})"
                    )
                }
                
                // The slot number becomes the Product id, and a null image URL becomes an empty
                // string.
                parsedProducts.map { pr ->
                    val normalized = resolveSlotStatus(pr.slot_status, pr.status)
                    // The price is formatted with two decimals and a dot in every locale, e.g. 1.5
                    // becomes "$1.50", as the payment amount check expects.
                    Product(
                        id = pr.slot.toLong(),
                        name = pr.product_name,
                        price = "$${String.format(Locale.US, "%.2f", pr.price)}",
                        description = pr.description,
                        imageUrl = pr.product_image_url ?: "",
                        currentQty = pr.cur_qty,
                        maxQty = pr.max_qty,
                        slotStatus = normalized
                    )
                }
            } else {
                Log.e("NetworkProductFetcher", "API request failed: ${response.message}")
                emptyList()
            }
        } catch (e: IOException) {
            // Timeouts and connection failures arrive here as IOException; any other exception
            // thrown inside the try is caught below, and both return an empty list.
            Log.e("NetworkProductFetcher", "Network error fetching products", e)
            emptyList()
        } catch (e: Exception) {
            Log.e("NetworkProductFetcher", "General error fetching products", e)
            emptyList()
        }
    }
    
    /**
     * Get the raw API responses with inventory data
     */
    fun getLastRawResponses(): List<ProductResponse> = lastRawResponses
    
    /**
     * Convert string status or numeric status to normalized integer status
     */
    private fun resolveSlotStatus(slotStatus: Int, statusText: String?): Int {
        // Trimming and lowercasing let variants match, e.g. status " Out_Of_Order " with
        // slot_status 1 gives 2, because recognised text always wins over the number.
        val normalizedText = statusText?.trim()?.lowercase()
        return when (normalizedText) {
            "out-of-order", "out_of_order", "outoforder" -> 2
            "promo-code-only", "promo_code_only", "promocodeonly" -> 3
            "free-account-required", "free_account_required", "freeaccountrequired" -> 4
            "in-stock", "in_stock", "instock", "available", "active", "normal" -> 1
            // Missing or unrecognized text falls back to the numeric status
            else -> when (slotStatus) {
                // Only 2, 3 and 4 pass through unchanged; any other number, such as 0 or 5,
                // becomes 1. For example, a null status with slot_status 3 gives 3.
                2 -> 2 // out-of-order
                3 -> 3 // promo-code-only
                4 -> 4 // free-account-required
                else -> 1 // in-stock (default)
            }
        }
    }
}
