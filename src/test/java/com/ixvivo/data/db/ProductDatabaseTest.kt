/*
 * Exercises ProductDatabase on Robolectric's SQLite, with a new context for each test. A product's
 * id here is its slot number. The tests cover upsert by slot, an upgrade from a version 3 file on
 * disk, stock and order flags, inventory writes and rebuilds, and the status, timeout and sync
 * fields of sale records.
 */
package com.ixvivo.data.db

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import com.ixvivo.data.model.InventoryRecord
import com.ixvivo.domain.model.Product
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ProductDatabaseTest {
    /**
     * Built in the field initializer, yet the upgrade test writes its old file afterwards, so that
     * test relies on the file being opened only at the first query.
     */
    private val db = ProductDatabase(ApplicationProvider.getApplicationContext())

    /**
     * Each product has price $1.50 and maxQty 10; only slot, name and quantity vary.
     */
    private fun product(slot: Long, name: String = "Item $slot", qty: Int = 5) =
        Product(slot, name, "$1.50", "desc", "http://img/$slot.png", currentQty = qty, maxQty = 10)

    @Test
    fun savesProductsAndReadsThemBackBySlotUpsertingBySlot() {
        db.saveProducts(listOf(product(3), product(12)))
        // Saving slot 12 again replaces its row instead of adding one: two slots remain, and slot
        // 12 has the new name and quantity 7.
        db.saveProducts(listOf(product(12, name = "Renamed", qty = 7)))

        assertEquals(listOf(3L, 12L), db.getAllProducts().map { it.id }.sorted())
        val p = db.getProductBySlot(12)!!
        assertEquals("Renamed", p.name)
        assertEquals(7, p.currentQty)
        assertEquals("$1.50", p.price)
        assertNull(db.getProductBySlot(40))
        assertTrue(db.productExists(3))
        assertFalse(db.productExists(40))
    }

    @Test
    fun upgradeFromVersion3KeepsTheProductsAndAddsTheSalesTable() {
        val file = ApplicationProvider.getApplicationContext<Application>().getDatabasePath("product_store.db")
        file.parentFile!!.mkdirs()
        SQLiteDatabase.openOrCreateDatabase(file, null).use {
            // A products table with no sales table, stamped version 3, so opening it through
            // ProductDatabase must run the upgrade and keep the Cola row.
            it.execSQL("CREATE TABLE products (id INTEGER PRIMARY KEY, name TEXT NOT NULL, price TEXT NOT NULL, description TEXT, image_url TEXT, slot INTEGER UNIQUE, current_qty INTEGER DEFAULT 0, max_qty INTEGER DEFAULT 0, slot_status INTEGER DEFAULT 1, timestamp TEXT, last_updated INTEGER)")
            it.execSQL("INSERT INTO products (name, price, image_url, slot, current_qty) VALUES ('Cola', '$1.50', '', 12, 4)")
            it.version = 3
        }
        assertEquals(4, db.getProductBySlot(12)!!.currentQty)
        db.insertSaleRecord(slot = 12, productId = 12, productName = "Cola", price = "$1.50", source = "payment", status = "success")
        // A sale inserted after the upgrade starts unsent, which shows the sales table exists and
        // has its default.
        assertFalse(db.getRecentSales().single().sentToServer)
    }

    @Test
    fun stockOutOfStockAndOutOfOrder() {
        db.saveProducts(listOf(product(1, qty = 2)))
        // Quantity 2 minus one returns the new quantity 1; an unknown slot returns -1 instead.
        assertEquals(1, db.decreaseProductQuantity(1))
        assertEquals(-1, db.decreaseProductQuantity(33))

        db.setOutOfStock(1, true)
        assertTrue(db.getProductBySlot(1)!!.isOutOfStock)
        db.setOutOfOrder(1, true)
        assertTrue(db.getProductBySlot(1)!!.isOutOfOrder)
        db.setOutOfOrder(1, false)
        assertFalse(db.getProductBySlot(1)!!.isOutOfOrder)
        // an unknown slot gets a placeholder row that carries the flag
        db.setOutOfOrder(9, true)
        // single fails unless slot 9 appears exactly once in the report; the placeholder's name is
        // built from the slot number.
        assertEquals("Product 9", db.getInventoryReport().single { it.slot == 9 }.name)
    }

    @Test
    fun updateInventoryDataWritesEveryFieldOfAnExistingSlot() {
        db.saveProducts(listOf(product(4)))
        // Quantity, capacity, status and timestamp are all written in one call and read back
        // through the inventory report.
        db.updateInventoryData(4, currentQty = 2, maxQty = 8, slotStatus = 3, timestamp = "2026-01-02T03:04:05Z")

        val item = db.getInventoryReport().single { it.slot == 4 }
        assertEquals(2, item.currentQty)
        assertEquals(8, item.maxQty)
        assertEquals(3, item.status)
        assertEquals("2026-01-02T03:04:05Z", item.timestamp)
    }

    @Test
    fun saleStatusUpdatesAndTimeoutOnlyTouchPendingSales() {
        db.insertSaleRecord(slot = 5, productId = 5, productName = "Cola", price = "$1.50", source = "payment", status = "vend_requested")
        // A sale still at vend_requested turns into status error with reason
        // vend_timeout_no_confirm, and the call returns true.
        assertTrue(db.markLatestSaleTimedOutIfPending(5))
        var sale = db.getRecentSales().single()
        assertEquals("error", sale.status)
        assertEquals("vend_timeout_no_confirm", sale.error)

        db.insertSaleRecord(slot = 6, productId = 6, productName = "Water", price = "$1.00", source = "payment", status = "vend_requested")
        db.updateLatestSaleStatusForSlot(6, "success")
        // Once the status is success, the timeout no longer applies; slot 7 has no sale at all,
        // and both calls return false.
        assertFalse(db.markLatestSaleTimedOutIfPending(6))
        assertFalse(db.markLatestSaleTimedOutIfPending(7))
        // The sync flag and the server's reply body go onto the slot's latest sale, and its status
        // stays unchanged.
        db.markLatestSaleSyncForSlot(6, sent = true, ackResponse = "{\"status\":\"ok\"}")
        sale = db.getRecentSales().first { it.slot == 6 }
        assertEquals("success", sale.status)
        assertTrue(sale.sentToServer)
        assertEquals("{\"status\":\"ok\"}", sale.ackResponse)
    }

    @Test
    fun rebuildInventoryReplacesAllRows() {
        db.saveProducts(listOf(product(1), product(2)))
        // The rebuild drops slots 1 and 2; only slot 7 remains, and its numeric price 2.5 reads
        // back as the text $2.50.
        db.rebuildInventoryData(listOf(InventoryRecord(7, "Chips", null, 2.5, null, 3, 9, 1, null)))

        assertEquals(listOf(7L), db.getAllProducts().map { it.id })
        assertEquals(3, db.getProductBySlot(7)!!.currentQty)
        assertEquals("$2.50", db.getProductBySlot(7)!!.price)
    }
}
