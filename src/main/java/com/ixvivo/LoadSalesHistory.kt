/*
 * Reads up to 200 recent sales from ProductDatabase and renders one pipe-separated line per sale
 * into salesText, filling missing fields with defaults. An empty result or any exception produces
 * a single message instead.
 */
package com.ixvivo

import android.content.Context
import androidx.compose.runtime.MutableState
import com.ixvivo.data.db.ProductDatabase
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Loads recent sales rows from the local ProductDatabase and formats them for display.
 * Shows a summary with slot, product, price, status, source, cloud-ack state,
 * and optional error text.
 */
internal fun loadSalesHistory(appContext: Context, salesText: MutableState<String>) {
    try {
        val database = ProductDatabase(appContext)
        // Rows appear in the order getRecentSales returns them. The 200 caps how many rows are
        // rendered.
        val sales = database.getRecentSales(200)
        if (sales.isEmpty()) {
            salesText.value = "No sales recorded yet."
        } else {
            // The sale time gets a full date and time, while the ack time shows only the time of
            // day. Both use the device's default locale and time zone.
            val timeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            val ackTimeFormat = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
            salesText.value = sales.joinToString("\n") { sale ->
                val timeLabel = timeFormat.format(Date(sale.timestamp))
                val productName = sale.productName?.takeIf { it.isNotBlank() } ?: "Unknown"
                val status = sale.status ?: "unknown"
                val paymentMethod = sale.source ?: ""
                val errorText = sale.error?.takeIf { it.isNotBlank() }
                val errorSuffix = if (errorText != null) " | error=$errorText" else ""
                // Any sale not flagged sentToServer is shown as pending.
                val cloudState = if (sale.sentToServer) "sent" else "pending"
                // A null ackedAt yields ack=none rather than a time.
                val ackTime = sale.ackedAt?.let { ackTimeFormat.format(Date(it)) }
                val ackStatus = ackTime?.let { "ack=$it" } ?: "ack=none"
                "$timeLabel | slot=${sale.slot} | $productName | ${sale.price ?: ""} | $status | $paymentMethod | $cloudState | $ackStatus$errorSuffix"
            }
        }
    } catch (e: Exception) {
        salesText.value = "Failed to load sales history: ${e.message}"
    }
}
