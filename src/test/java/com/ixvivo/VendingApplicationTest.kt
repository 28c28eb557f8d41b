/*
 * Checks how VendingApplication start-up treats products_upgrade_snapshot.json in filesDir, using
 * the real dependency graph. Each test first waits for start-up's database line in the startup
 * log. It then writes a snapshot, calls onCreate a second time, and checks the store, the file and
 * the log.
 */
package com.ixvivo

import androidx.test.core.app.ApplicationProvider
import com.ixvivo.domain.model.Product
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** A1: start-up through the real Hilt graph (onCreate runs again after the snapshot is in place). */
@RunWith(RobolectricTestRunner::class)
class VendingApplicationTest {
    private val app = ApplicationProvider.getApplicationContext<VendingApplication>()
    private val snapshot = File(app.filesDir, "products_upgrade_snapshot.json")
    private val startupLog = File(app.filesDir, "startup/startup.log")

    /** Start-up's background database check shares the store's helper; let it finish first. */
    private fun awaitDatabaseInit(count: Int) = pumpUntil("startup database check") {
        // The count in the logged line tells the first start-up from the second:
        // awaitDatabaseInit(2) passes only after the restored rows were counted.
        startupLog.exists() && startupLog.readText().contains("Database initialized with $count cached products")
    }

    @Test
    fun startUpRestoresTheUpgradeSnapshotIntoAnEmptyStoreAndStartsTheWatchdog() {
        // The first onCreate, run before the test body, has already queued the watchdog start.
        assertEquals(WatchdogService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        awaitDatabaseInit(0)
        snapshot.writeText(
            """{"products":[{"id":3,"name":"Cola","price":"$1.50","currentQty":4,"maxQty":8},""" +
                """{"id":5,"name":"Water","price":"$1.00"},{"id":0,"name":"no slot"}]}"""
        )
        app.onCreate()
        awaitDatabaseInit(2)

        assertEquals(listOf(3L, 5L), app.database.getAllProducts().map { it.id }.sorted())
        assertEquals(4, app.database.getProductBySlot(3)!!.currentQty)
        assertFalse(snapshot.exists())
        pumpUntil("restore logged") { startupLog.readText().contains("Upgrade snapshot restored (2 products) and deleted") }
    }

    @Test
    fun aStoreWithProductsKeepsTheSnapshot() {
        awaitDatabaseInit(0)
        // One stored product makes the store non-empty, so the second start-up must keep both that
        // row and the snapshot file.
        app.database.saveProducts(listOf(Product(1, "Chips", "$2.00", null, "")))
        snapshot.writeText("""{"products":[{"id":3,"name":"Cola","price":"$1.50"}]}""")
        app.onCreate()
        awaitDatabaseInit(1)
        assertEquals(1, app.database.getProductCount())
        assertTrue(snapshot.exists())
    }
}
