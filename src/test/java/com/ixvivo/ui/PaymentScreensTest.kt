/*
 * Drives the payment screens through MainActivity using fixture.terminal and TcnDrivesAidlControl.
 * The tests cover cancelling, a declined card whose error dialog closes itself, and an approved
 * vend up to the take-product screen. They also cover that screen closing by itself, the notice
 * for a locked terminal, and the help, company, support and machine status dialogs. pumpUntil
 * waits for terminal and drive events. pumpUi also moves the Compose frame clock by 250 ms each
 * step, so countdowns in composables can run out.
 */
package com.ixvivo.ui

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.ixvivo.MachineStatusOverlayStore
import com.ixvivo.ShowErrorsBus
import com.ixvivo.domain.model.PaymentState
import com.ixvivo.pumpUntil
import com.tallanor.drivers.control.TcnDrivesAidlControl
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import com.ixvivo.KIOSK_SCREEN

/** U5-U8 through MainActivity with the card terminal and drive stand-ins. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = KIOSK_SCREEN)
class PaymentScreensTest : KioskUiTest() {

    /** Compose timers (countdowns, auto-close) run on the test's frame clock: move it 250 ms a step. */
    private fun pumpUi(what: String, timeoutMs: Long = 15_000, check: () -> Boolean) =
        pumpUntil(what, timeoutMs, { compose.mainClock.advanceTimeBy(250) }, check)

    private fun buyCola() {
        tap("Cola")
        tap("Buy now")
        // Waits for both the terminal's record of slot 1 and the pending screen's cancel button.
        pumpUntil("pending screen") { fixture.terminal.paymentSlot == 1 && shown("Cancel Payment") }
    }

    @Test
    fun cancellingClosesThePendingScreen() {
        buyCola()
        tap("Cancel Payment")
        // The pending screen and the "Cancelling" text must both be gone before the product pages
        // are checked.
        pumpUntil("pending screen closed") { !shown("Cancel Payment") && !shown("Cancelling") }
        compose.onNodeWithText("Cola").assertExists()
    }

    @Test
    fun aDeclinedCardShowsAnErrorThatClosesItself() {
        buyCola()
        fixture.terminal.decline()
        pumpUntil("error dialog") { shown("Payment Failed") }
        fixture.screenshot("payment-failed")
        // The error dialog closes on a Compose timer, so pumpUi must move the frame clock. The
        // pending screen must not come back afterwards.
        pumpUi("error dialog closed") { !shown("Payment Failed") && !shown("Cancel Payment") }
    }

    @Test
    fun anApprovedPaymentVendsAndTheTakeProductScreenClosesWhenTaken() {
        buyCola()
        fixture.terminal.approve()
        pumpUntil("vending screen") { shown("Vending product") }
        pumpUntil("take product screen") { shown("I took it") }
        fixture.screenshot("take-product")
        // Reports the product as taken on the drive control, which closes the take-product screen.
        TcnDrivesAidlControl.getInstance().takeProduct()
        pumpUntil("back on the pages") { !shown("I took it") && !shown("Vending product") }
        // The stock update goes to the webhook asynchronously after the vend, so the test waits
        // for a quantity of 7.
        pumpUntil("stock synced") { fixture.webhook.quantities.values.contains(7) }
    }

    @Test
    fun theTakeProductScreenClosesByItselfAfterAMinute() {
        buyCola()
        fixture.terminal.approve()
        pumpUntil("take product screen") { shown("I took it") }
        // With no take event, the screen closes only after its own timer runs out on the advanced
        // frame clock.
        pumpUi("auto close") { !shown("I took it") }
    }

    @Test
    fun aLockedTerminalShowsItsNoticeUntilItAnswersAgain() {
        // The payment is requested on the activity's coordinator directly, for slot 3, without
        // going through the UI.
        val coordinator = fixture.activity.paymentCoordinator
        fixture.terminal.silent = true
        coordinator.requestCardPayment(com.ixvivo.domain.model.Product(3, "Still Water", "$1.50", null, ""), "1.50")
        pumpUntil("pending") { fixture.terminal.paymentSlot == 3 }
        coordinator.cancelCardPayment()
        // The notice appears only after the silent terminal has been locked, hence the 40 s
        // timeout.
        pumpUntil("locked notice", timeoutMs = 40_000) { shown("Payment terminal busy") }
        fixture.terminal.reset()
        pumpUntil("notice gone", timeoutMs = 20_000) {
            // Both must hold: the coordinator is back to IDLE and the notice has left the screen.
            coordinator.paymentSession.value.state == PaymentState.IDLE && !shown("Payment terminal busy")
        }
    }

    @Test
    fun helpCompanyInfoSupportAndMachineStatusDialogsOpenAndClose() {
        tap("Help")
        pumpUntil("help") { shown("So sorry") }
        tap("Close")
        // Tapping the logo opens the company info dialog.
        compose.onNode(androidx.compose.ui.test.hasContentDescription("Logo")).performClick()
        pumpUntil("company info") { shown("Version 0.38") }
        tap("Close")
        // A popup from ShowErrorsBus shows its message in the support dialog.
        ShowErrorsBus.requestPopup("Error", "Drive jammed")
        pumpUntil("support dialog") { shown("Drive jammed") }
        tap("Close")
        // The stored status "Error: 87" must be shown as "Elevator/drive fault" once the dialog is
        // requested. pumpUi moves the frame clock while waiting.
        MachineStatusOverlayStore.updateLatestStatus(fixture.app, "Error: 87")
        MachineStatusOverlayStore.requestShowDialog(fixture.app)
        pumpUi("machine status") { shown("Elevator/drive fault") }
        tap("Close")
        MachineStatusOverlayStore.updateLatestStatus(fixture.app, "Drive abnormal")
        // Any status that is not normal, such as "Drive abnormal", makes the snapshot's isNormal
        // false.
        assertFalse(MachineStatusOverlayStore.getSnapshot(fixture.app).isNormal)
        // The final check only requires that every dialog opened earlier has closed.
        pumpUntil("all closed") { !shown("Elevator/drive fault") && !shown("Drive jammed") && !shown("So sorry") }
    }
}
