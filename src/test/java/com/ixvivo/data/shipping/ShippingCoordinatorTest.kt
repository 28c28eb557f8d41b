/*
 * Tests ShippingCoordinatorImpl.shipProduct with a real ProductDatabase, a TcnDriveGatewayImpl and
 * an InventoryWebhookStandIn whose url is set as the inventory sync URL. In a normal vend, stock
 * is decremented, a sale is recorded and a SaleEventBus event is published. The new quantity is
 * then posted to the webhook and the sale is marked as sent. The gateway's Handler messages are
 * captured on the main looper. Other cases cover a slot out of range, an unknown slot and a
 * webhook post that fails.
 */
package com.ixvivo.data.shipping

import android.app.Application
import android.os.Handler
import android.os.Looper
import android.os.Message
import androidx.test.core.app.ApplicationProvider
import com.ixvivo.SaleEventBus
import com.ixvivo.config.AppConfig
import com.ixvivo.config.AppSecrets
import com.ixvivo.data.db.ProductDatabase
import com.ixvivo.domain.model.Product
import com.ixvivo.hardware.drive.TcnDriveGatewayImpl
import com.ixvivo.standin.InventoryWebhookStandIn
import com.tallanor.drivers.control.TcnDrivesAidlControl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ShippingCoordinatorTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val db = ProductDatabase(app)
    private val webhook = InventoryWebhookStandIn()
    /**
     * Filled from the gateway's Handler on the main looper and read only after the looper is
     * idled.
     */
    private val messages = mutableListOf<Message>()
    private val gateway = TcnDriveGatewayImpl()
    /**
     * Shares gateway and db with the test, so the test sees drive messages and stock changes
     * directly.
     */
    private val coordinator = ShippingCoordinatorImpl(gateway, db, AppSecrets())

    @Before
    fun setUp() {
        AppConfig.init(app)
        AppConfig.setInventorySyncApiUrl(app, webhook.url)
        // Each Message is copied with Message.obtain, because the Looper recycles the original
        // after handleMessage returns.
        gateway.init(object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) { messages.add(Message.obtain(msg)) }
        }, app)
        db.saveProducts(listOf(Product(12, "Cola", "$1.50", null, "", currentQty = 3, maxQty = 8)))
    }

    @After
    fun tearDown() = webhook.close()

    /**
     * Polls every 20 ms for up to 10 s and throws IllegalStateException with the label if the
     * check never passes; it does not run the main looper.
     */
    private fun waitFor(what: String, check: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!check()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    @Test
    fun shipProductVendsDecrementsStockRecordsTheSaleAndSyncsInventory() = runBlocking {
        // Subscribed before shipping so that first() gets this vend's event; UNDISPATCHED
        // registers the collector before the next line runs.
        val event = CoroutineScope(Dispatchers.Default).async(start = CoroutineStart.UNDISPATCHED) { SaleEventBus.events.first() }
        // The passed Product has no quantity fields set, so the stock change can only come from
        // the saved row with currentQty 3.
        coordinator.shipProduct(Product(12, "Cola", "$1.50", null, ""))

        // The decrement is synchronous: 3 becomes 2 by the time shipProduct returns.
        assertEquals(2, db.getProductBySlot(12)!!.currentQty)
        val sale = event.await()
        assertEquals(12, sale.slotNumber)
        assertEquals("$1.50", sale.price)
        val code = AppSecrets().machineCode
        // The webhook keys quantities as "<machineCode>/<slot>", and the post happens
        // asynchronously after shipProduct.
        waitFor("webhook") { webhook.quantities["$code/12"] == 2 }
        waitFor("sale marked sent") { db.getRecentSales().single().sentToServer }
        // The status stays "vend_requested" because no drive success is reported in this test.
        assertEquals("vend_requested", db.getRecentSales().single().status)

        // Idling 5 s runs any delayed posts. The gateway must then have sent exactly these four
        // message codes, in order, with the take-product text last.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(listOf(150, 1, 2, 1500), messages.map { it.what })
        assertEquals("Please take your product", messages.last().obj)
    }

    @Test
    fun outOfRangeSlotSendsNothingAndKeepsTheStore() = runBlocking {
        val before = TcnDrivesAidlControl.getInstance().requests.size
        // Slot 61 makes shipProduct throw, and the checks below require that no drive request and
        // no sale were recorded.
        assertTrue(runCatching { coordinator.shipProduct(Product(61, "Ghost", "$1.00", null, "")) }.isFailure)
        assertEquals(before, TcnDrivesAidlControl.getInstance().requests.size)
        assertTrue(db.getRecentSales().isEmpty())
    }

    @Test
    fun unknownSlotPostsNoQuantityAndAFailedWebhookIsRecordedOnTheSale() = runBlocking {
        coordinator.shipProduct(Product(30, "Nothing", "$1.00", null, ""))
        // single() requires exactly one sale for slot 30. Decreasing a slot that is not in the
        // store returns -1.
        assertEquals(-1, db.getRecentSales().single().let { db.decreaseProductQuantity(30) })
        // Only the next webhook post fails, and it is slot 12's. A single recorded body shows that
        // slot 30 posted nothing.
        webhook.failNext()
        coordinator.shipProduct(Product(12, "Cola", "$1.50", null, ""))
        waitFor("sale marked failed") { db.getRecentSales().first { it.slot == 12 }.ackResponse != null }
        val sale = db.getRecentSales().first { it.slot == 12 }
        assertFalse(sale.sentToServer)
        // On failure the sale stays unsent, and ackResponse holds the webhook's status line.
        assertEquals("503 Service Unavailable", sale.ackResponse)
        assertEquals(1, webhook.bodies.size)
        assertTrue(webhook.bodies.single().contains("\"slot\":12"))
    }
}
