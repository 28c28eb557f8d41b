/*
 * Runs PaymentCoordinatorImpl end to end against a VmcTerminalStandIn on the far side of a
 * PtyPair, with a real ProductDatabase and the ShippingCoordinatorImpl and TcnDriveGatewayImpl
 * shipping path behind it. Each test requests a card payment for slot 12 and scripts the
 * terminal's answer: approve, decline, wrong amount, cancel or silence. It then polls with
 * pumpUntil until the expected value shows up in the collected paymentResult or shippingState
 * emissions, the session state, or the frames the terminal received. setUp stores the pty path in
 * "mdb_serial_path" and subscribes both collectors before initialize() runs. tearDown closes the
 * coordinator, RawMdbMonitor, the terminal and the pty.
 */
package com.ixvivo.data.payment

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.ixvivo.config.AppConfig
import com.ixvivo.config.AppSecrets
import com.ixvivo.data.db.ProductDatabase
import com.ixvivo.data.shipping.ShippingCoordinatorImpl
import com.ixvivo.domain.model.PaymentResult
import com.ixvivo.domain.model.PaymentState
import com.ixvivo.domain.model.Product
import com.ixvivo.domain.model.ShippingState
import com.ixvivo.hardware.drive.TcnDriveGatewayImpl
import com.ixvivo.hardware.mdb.RawMdbMonitor
import com.ixvivo.hardware.payment.MdbGatewayImpl
import com.ixvivo.pumpUntil
import com.ixvivo.standin.PtyPair
import com.ixvivo.standin.VmcTerminalStandIn
import com.tallanor.drivers.control.TcnDrivesAidlControl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.FileOutputStream
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PaymentCoordinatorTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A fresh temp directory per test instance: appEnd is the path written to the app's
     * preferences, and terminalEnd is handed to the terminal.
     */
    private val pty = PtyPair(Files.createTempDirectory("mdb").toFile())
    private val terminal = VmcTerminalStandIn(pty.terminalEnd)
    private val db = ProductDatabase(app)
    /**
     * The real shipping coordinator is wired in, so an approval reaches TcnDrivesAidlControl and
     * decrements stock in the same database the test reads.
     */
    private val coordinator = PaymentCoordinatorImpl(
        ShippingCoordinatorImpl(TcnDriveGatewayImpl(), db, AppSecrets()), MdbGatewayImpl(app), app, db)
    /**
     * Copy-on-write lists, because the collectors add from Dispatchers.Default threads while the
     * test thread reads them in pumpUntil checks.
     */
    private val results = CopyOnWriteArrayList<PaymentResult>()
    private val shipping = CopyOnWriteArrayList<ShippingState>()
    /**
     * Slot 12 with 3 in stock, so one approved vend must leave exactly 2.
     */
    private val cola = Product(12, "Cola", "$1.50", null, "", currentQty = 3, maxQty = 8)

    @Before
    fun setUp() {
        AppConfig.init(app)
        app.getSharedPreferences("serial_prefs", Context.MODE_PRIVATE).edit().putString("mdb_serial_path", pty.appEnd).commit()
        db.saveProducts(listOf(cola))
        // UNDISPATCHED runs the collector at once up to its first suspension, so it is already
        // subscribed before initialize() and any request emit.
        CoroutineScope(Dispatchers.Default).launch(start = CoroutineStart.UNDISPATCHED) { coordinator.paymentResult.collect { results.add(it) } }
        CoroutineScope(Dispatchers.Default).launch(start = CoroutineStart.UNDISPATCHED) { coordinator.shippingState.collect { shipping.add(it) } }
        coordinator.initialize()
    }

    @After
    fun tearDown() {
        coordinator.cleanup()
        RawMdbMonitor.stop()
        terminal.close()
        pty.close()
    }

    private fun state() = coordinator.paymentSession.value.state

    /**
     * Shared precondition for every test: after it, the terminal has seen slot 12 and amount
     * "1.50", and the session is PENDING.
     */
    private fun requestCola() {
        coordinator.requestCardPayment(cola, "1.50")
        pumpUntil("terminal got the payment request") { terminal.paymentSlot == 12 }
        assertEquals("1.50", terminal.paymentAmount)
        assertEquals(PaymentState.PENDING, state())
    }

    @Test
    fun approvedPaymentShipsTheProductAndReportsTheVendToTheTerminal() {
        // The drive control comes from getInstance() and keeps its request log across tests, so
        // this counts the existing requests and later expects exactly one more.
        val ships = TcnDrivesAidlControl.getInstance().requests.count { it.startsWith("ship 12 ") }
        coordinator.handleShippingSuccess() // a vend outside any payment (e.g. over MQTT) changes nothing
        // With no payment in progress, handleShippingSuccess must not enter the take-product
        // phase.
        assertFalse(coordinator.isInTakeProductPhase())
        requestCola()
        terminal.approve()
        pumpUntil("success") { results.any { it is PaymentResult.Success } }
        pumpUntil("vending screen") { shipping.any { it is ShippingState.VendingProduct } }
        pumpUntil("drive ship") { TcnDrivesAidlControl.getInstance().requests.count { it.startsWith("ship 12 ") } == ships + 1 }
        // Stock drops from 3 to 2 once the vend is dispatched, before any shipping success is
        // reported.
        assertEquals(2, db.getProductBySlot(12)!!.currentQty)

        coordinator.handleShippingSuccess() // what MainActivity's handler does on SHIP_SUCCESS
        // Only after handleShippingSuccess does the terminal receive the frame with OPTTYPE 1 and
        // the original amount "1.50".
        pumpUntil("vend report") { terminal.received.any { it.contains("\"OPTTYPE\":1") && it.contains("\"AMOUNT\":\"1.50\"") } }
        pumpUntil("take product") { shipping.any { it is ShippingState.TakeProduct } }
        assertEquals("success", db.getRecentSales().first().status)
        coordinator.handleProductTaken()
        // handleProductTaken returns the session to IDLE synchronously, with no pumping in
        // between.
        assertEquals(PaymentState.IDLE, state())
    }

    @Test
    fun declinedPaymentFailsAndSendsACancel() {
        requestCola()
        FileOutputStream(pty.terminalEnd).use { it.write(byteArrayOf(0x02, 0x7F, 0x10)) } // line noise: a stray STX and length
        // The decline comes after the noise bytes, so the coordinator must still read the decline
        // that follows them.
        terminal.decline()
        pumpUntil("failure") { results.any { it is PaymentResult.Failure } }
        assertEquals(PaymentState.IDLE, state())
        // Even after a decline, the coordinator sends the terminal a frame with OPTTYPE 3.
        pumpUntil("cancel after failure") { terminal.received.any { it.contains("\"OPTTYPE\":3") } }
    }

    @Test
    fun successWithAnotherAmountIsIgnored() {
        requestCola()
        terminal.approve(reportedAmount = "15.00")
        // The sleep gives the mismatched approval time to be processed. A later "CK=" frame then
        // shows the exchange with the terminal is still running, so the missing Success is not
        // just slow delivery.
        Thread.sleep(500)
        pumpUntil("poll") { terminal.received.any { it.startsWith("CK=") } }
        assertTrue(results.none { it is PaymentResult.Success })
        assertEquals(PaymentState.PENDING, state())
    }

    @Test
    fun cancelIsVerifiedByProbesBeforeTheMachineIsFreed() {
        requestCola()
        coordinator.cancelCardPayment()
        // Cancelling is not immediate: the state is CANCELLING right after the call and reaches
        // IDLE only with the Cancelled result.
        assertEquals(PaymentState.CANCELLING, state())
        pumpUntil("cancelled") { results.contains(PaymentResult.Cancelled) }
        assertEquals(PaymentState.IDLE, state())
        // The terminal must have received this exact status probe text as part of the cancel.
        assertTrue(terminal.received.any { it == "{\"OPT\":4,\"OPTSTA\":0}" })
    }

    @Test
    fun aSilentTerminalLocksTheMachineUntilItAnswersReadyAgain() {
        requestCola()
        terminal.silent = true
        coordinator.cancelCardPayment()
        // The long timeout covers the unanswered probes after cancel; only when they run out does
        // the state become TERMINAL_LOCKED.
        pumpUntil("terminal locked", timeoutMs = 40_000) { state() == PaymentState.TERMINAL_LOCKED }
        pumpUntil("lock notice") { results.any { it is PaymentResult.Failure } }
        // While the terminal is locked, the session also blocks product selection.
        assertTrue(coordinator.paymentSession.value.selectionLocked)

        terminal.reset()
        // After reset the terminal answers again, and the coordinator must leave the lock by
        // itself and return to IDLE.
        pumpUntil("recovered", timeoutMs = 20_000) { state() == PaymentState.IDLE }
    }
}
