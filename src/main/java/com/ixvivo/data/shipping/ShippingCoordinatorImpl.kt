package com.ixvivo.data.shipping

import android.util.Log
import com.ixvivo.MachineInfoLogger
import com.ixvivo.MqttRefreshNotifier
import com.ixvivo.SaleEvent
import com.ixvivo.SaleEventBus
import com.ixvivo.config.AppSecrets
import com.ixvivo.data.db.ProductDatabase
import com.ixvivo.domain.model.Product
import com.ixvivo.domain.service.ShippingCoordinator
import com.ixvivo.hardware.drive.TcnDriveGateway
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Production implementation of [ShippingCoordinator]
 * 
 * Sends vend commands to hardware via [TcnDriveGateway]
 */
@Singleton
class ShippingCoordinatorImpl @Inject constructor(
    private val driveGateway: TcnDriveGateway,
    private val database: ProductDatabase,
    private val appSecrets: AppSecrets
) : ShippingCoordinator {
    
    /**
     * Ship a product from a slot by sending a vend command and updating the database
     * 
     * @param product Product to ship
     */
    override suspend fun shipProduct(product: Product) {
        // The product id is the slot number
        val slot = product.id.toInt()
        // An out-of-range slot cannot be vended: no command is sent and the database is left as it
        // is, and the caller hears of it, so a paid vend takes the payment failure path instead of
        // staying in SUCCESS.
        if (slot !in 1..60) {
            Log.w(TAG, "Invalid slot number: $slot")
            throw IllegalArgumentException("Invalid slot number: $slot")
        }
        
        // Only failures before the database step reach the outer catch and are rethrown. Database
        // and sync failures are handled inside and never reach the caller.
        try {
            Log.i(TAG, "Sending vend command for slot $slot")
            MachineInfoLogger.log(TAG, "ShippingCoordinator: ship() for slot $slot")
            
            // Generate trade number for payment tracking
            val tradeNo = "sale_${slot}_${System.currentTimeMillis()}"
            MachineInfoLogger.log(TAG, "ShippingCoordinator: using tradeNo=$tradeNo")
            
            // Select the slot before sending the vend command
            driveGateway.reqSelectSlotNo(slot, queryUsable = false)
            MachineInfoLogger.log(TAG, "ShippingCoordinator: select slot $slot before ship")
            
            // Send vend command using TcnDriveGateway.ship
            // Pass tradeNo so we can check pay result later
            driveGateway.ship(
                slot,
                0, // elevatorType - adjust if needed
                "126", // cardNoStr - placeholder, adjust as needed
                "2.00", // tradeAmountStr - placeholder, adjust as needed
                tradeNo, // Pass tradeNo for payment tracking
                null  // onResult callback
            )
            
            Log.d(TAG, "Vend command sent for slot $slot (${product.name})")
            MachineInfoLogger.log(TAG, "ShippingCoordinator: ship() completed for slot $slot")
            
            // Update database immediately after sending vend command
            try {
                // Stock is decreased as soon as the command is sent, not when the vend is
                // confirmed. That is why a timeout fallback is scheduled below.
                val newQuantity = database.decreaseProductQuantity(slot)
                Log.d(TAG, "Updated database: slot $slot quantity decreased to $newQuantity")

                // Capture a pending sale record
                database.insertSaleRecord(
                    slot = slot,
                    productId = product.id.toInt(),
                    productName = product.name,
                    price = product.price,
                    source = "payment",
                    status = "vend_requested"
                )
                // This must run after the pending sale record is inserted, so the fallback has a
                // record to find.
                scheduleVendTimeoutFallback(slot)

                // Publish sale event for behavior tracking
                SaleEventBus.publish(
                    SaleEvent(
                        machineTimeMs = System.currentTimeMillis(),
                        slotNumber = slot,
                        price = product.price,
                        productId = product.id.toString(),
                        productName = product.name,
                        vendMethod = "sale"
                    )
                )
                
                // Update server inventory (async, non-blocking); -1 means the slot has no row to
                // report, so the webhook is not sent a negative quantity
                if (newQuantity >= 0) updateServerInventory(slot, newQuantity)
                
                // Notify MQTT about database change
                MqttRefreshNotifier.notifyDatabaseRefresh()
            } catch (e: Exception) {
                // The exception is swallowed here, so shipProduct still returns normally after the
                // vend command was sent.
                Log.e(TAG, "Error updating database quantity for slot $slot", e)
                // Continue even if database update fails - vend command was still sent
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "Error shipping product slot $slot: ${e.message}", e)
            // Rethrown so the caller sees failures from slot selection or the vend command.
            throw e
        }
    }

    /**
     * Launches on a new scope that nothing cancels. After 90 s, the slot's latest sale is marked
     * timed out only if it is still pending. A confirmation must change its state before then to
     * keep it.
     */
    private fun scheduleVendTimeoutFallback(slot: Int) {
        CoroutineScope(Dispatchers.IO).launch {
            delay(VEND_CONFIRM_TIMEOUT_MS)
            try {
                val changed = database.markLatestSaleTimedOutIfPending(slot)
                if (changed) {
                    MachineInfoLogger.log(
                        TAG,
                        "Marked slot $slot sale as error after ${VEND_CONFIRM_TIMEOUT_MS}ms without vend confirmation"
                    )
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed vend timeout fallback for slot $slot", e)
            }
        }
    }
    
    /**
     * Update server inventory via API (fire-and-forget)
     */
    private fun updateServerInventory(slot: Int, newQuantity: Int) {
        // Fire-and-forget: the outcome is only logged and recorded on the sale. A new OkHttpClient
        // is built for each update, with 10 s connect, read and write timeouts.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                Log.d(TAG, "Updating server inventory for slot $slot with new quantity: $newQuantity")
                
                // Build JSON payload
                val update = JSONObject().apply {
                    put("machine_id", appSecrets.machineCode)
                    put("slot", slot)
                    put("cur_qty", newQuantity)
                }
                val updates = JSONArray().apply {
                    put(update)
                }
                val payload = JSONObject().apply {
                    put("updates", updates)
                }
                
                // Create OkHttp client
                val client = OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(10, TimeUnit.SECONDS)
                    .build()
                
                val url = appSecrets.inventorySyncApiUrl
                val apiKey = appSecrets.inventorySyncApiKey
                
                val request = Request.Builder()
                    .url(url)
                    .addHeader("X-Workflow-Api-Key", apiKey)
                    .addHeader("Content-Type", "application/json")
                    .post(
                        payload.toString().toRequestBody(
                            "application/json; charset=utf-8".toMediaType()
                        )
                    )
                    .build()
                
                Log.d(TAG, "Sending server inventory update: $payload")
                
                val response = client.newCall(request).execute()
                // The body can be read only once, so it is kept here. A missing body becomes "".
                val responseBody = response.body?.string() ?: ""

                if (response.isSuccessful) {
                    Log.i(TAG, "Server inventory update successful for slot $slot: $responseBody")
                    MachineInfoLogger.log(TAG, "Server inventory updated successfully - Slot: $slot, New qty: $newQuantity")
                    try {
                        // This targets the slot's most recent sale, which is not necessarily the
                        // sale that triggered this update.
                        database.markLatestSaleSyncForSlot(
                            slot = slot,
                            sent = true,
                            ackResponse = responseBody
                        )
                    } catch (e: Exception) {
                        Log.e(TAG, "Failed to mark sale sync success for slot $slot", e)
                    }
                } else {
                    Log.e(TAG, "Server inventory update failed for slot $slot: ${response.code} - ${response.message}")
                    MachineInfoLogger.log(TAG, "Server inventory update failed - Slot: $slot, Error: ${response.code}")
                    try {
                        // A blank body falls back to the status line, e.g. "503 Service
                        // Unavailable".
                        val errorResponse = if (responseBody.isBlank()) {
                            "${response.code} ${response.message}"
                        } else {
                            responseBody
                        }
                        database.markLatestSaleSyncForSlot(
                            slot = slot,
                            sent = false,
                            ackResponse = errorResponse
                        )
                    } catch (e: Exception) {
                        Log.e(TAG, "Failed to mark sale sync failure for slot $slot", e)
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error updating server inventory for slot $slot", e)
                MachineInfoLogger.log(TAG, "Server inventory update error - Slot: $slot, Error: ${e.message}")
                try {
                    // Network, build or read failures are also recorded as unsynced. A null
                    // exception message is stored as "error".
                    database.markLatestSaleSyncForSlot(
                        slot = slot,
                        sent = false,
                        ackResponse = e.message ?: "error"
                    )
                } catch (err: Exception) {
                    Log.e(TAG, "Failed to mark sale sync error for slot $slot", err)
                }
            }
        }
    }
    
    private companion object {
        const val TAG = "ShippingCoordinator"
        /**
         * 90 seconds between sending the vend command and marking a still-pending sale as timed
         * out.
         */
        const val VEND_CONFIRM_TIMEOUT_MS = 90_000L
    }
}
