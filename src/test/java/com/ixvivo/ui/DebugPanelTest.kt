/*
 * Compose tests on the debug panel inside the app that KioskUiTest launches. Five taps on the
 * machine id bring up a password prompt, and DEBUG_PANEL_PASSWORD unlocks the panel. Each test
 * then uses one part of the panel: the text toggle and slot disabling, the colour editor, log
 * search with sales history and admin text, or the purchase lab driving fixture.terminal. tap is
 * overridden to scroll a node into view first, because the panel's content scrolls.
 */
package com.ixvivo.ui

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.ixvivo.DEBUG_PANEL_PASSWORD
import com.ixvivo.MachineInfoLogger
import com.ixvivo.config.AppColors
import com.ixvivo.data.db.ProductDatabase
import com.ixvivo.pumpUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** U9: the hidden unlock and the debug panel's pieces, through MainActivity (default 320 dp screen, see KIOSK_SCREEN). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DebugPanelTest : KioskUiTest() {
    override fun tap(text: String) {
        val node = compose.onNodeWithText(text)
        // performScrollTo throws for nodes that are not in a scrolling container. runCatching
        // ignores that, so the same tap also works outside the panel.
        runCatching { node.performScrollTo() } // inside the panel's scrolling page
        node.performClick()
        compose.waitForIdle()
    }

    /**
     * Taps by substring "Machine" and does not wait for idle between taps.
     */
    private fun tapMachineId(times: Int) = repeat(times) { compose.onNodeWithText("Machine", substring = true).performClick() }

    private fun unlock() {
        tapMachineId(5)
        // The prompt's text field is the only node with a set-text action, which is why
        // hasSetTextAction alone finds it.
        compose.onNode(hasSetTextAction()).performTextInput(DEBUG_PANEL_PASSWORD)
        tap("Unlock")
        pumpUntil("panel") { shown("Debug panel") }
    }

    @Test
    fun fiveTapsAndThePasswordOpenThePanel() {
        // Taps add up across calls: four show no prompt, and one more, the fifth, opens it.
        tapMachineId(4)
        assertFalse(shown("Enter debug password"))
        tapMachineId(1)
        compose.onNodeWithText("Enter debug password").assertExists()
        compose.onNode(hasSetTextAction()).performTextInput("1111")
        tap("Unlock")
        compose.onNodeWithText("Wrong password").assertExists()
        // Replacement, not input, so the password does not end up appended to the rejected "1111".
        compose.onNode(hasSetTextAction()).performTextReplacement(DEBUG_PANEL_PASSWORD)
        tap("Unlock")
        pumpUntil("panel") { shown("Debug panel") }
        fixture.screenshot("debug-panel")
    }

    @Test
    fun displayToggleAndSlotDisableReachTheMainScreen() {
        unlock()
        tap("Text: On")
        tap("Slots disabled: Off")
        tap("Close panel")
        // With text turned off, product names vanish from the pages.
        pumpUntil("names hidden") { !shown("Orange Juice") }
        compose.onNodeWithText("1").performClick() // a card, by its slot badge
        compose.waitForIdle()
        // With slots disabled, tapping a card must not open its detail with "Buy now".
        assertFalse(shown("Buy now"))
    }

    @Test
    fun themeEditorRecoloursAndResets() {
        unlock()
        // AppColors.slotBlue is global state, read directly before the hue change and after the
        // reset.
        val before = AppColors.slotBlue
        compose.onAllNodesWithText("Slot blue")[0].performClick() // the entry button; the label repeats it
        compose.onNode(hasText("Hue")).assertExists()
        // the hue slider is the first one
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo))[0]
            .performSemanticsAction(SemanticsActions.SetProgress) { it(30f) }
        compose.waitForIdle()
        // Setting the hue slider to 30 must change slotBlue, and "Reset colours" must bring back
        // exactly the earlier value.
        assertNotEquals(before, AppColors.slotBlue)
        tap("Reset colours")
        assertEquals(before, AppColors.slotBlue)
    }

    @Test
    fun logSearchSalesAndAdminText() {
        // The log line and the sale are written before unlocking, so "Reload log" and "Sales
        // history" find them.
        MachineInfoLogger.log("DebugTest", "needle-line-42")
        ProductDatabase(fixture.app).insertSaleRecord(4, 4, "Sparkling Water", "$1.75", "payment", "success")
        unlock()
        tap("Reload log")
        compose.onNode(hasSetTextAction() and hasText("Search log")).performTextInput("needle")
        // The logger's own startup line must also be hidden, which shows the search hides lines
        // that do not match rather than only adding the hit.
        pumpUntil("filtered log") { shown("needle-line-42") && !shown("MachineInfoLogger initialized") }
        tap("Sales history")
        // Sales rows show the slot and product name in this "slot=4 | name" form.
        pumpUntil("sales") { shown("slot=4 | Sparkling Water") }
        tap("Payment testing on")
        pumpUntil("admin text") { shown("Payment testing mode enabled") }
    }

    @Test
    fun purchaseLabStartsAndCancelsAPayment() {
        unlock()
        tap("Start payment")
        // The purchase lab requests slot 1. Cancelling clears the terminal's slot, shows
        // PAYMENT_CANCELLED and sends a frame with OPTTYPE 3.
        pumpUntil("terminal request") { fixture.terminal.paymentSlot == 1 }
        tap("Cancel payment")
        pumpUntil("cancelled") { fixture.terminal.paymentSlot == null && shown("PAYMENT_CANCELLED") }
        assertTrue(fixture.terminal.received.any { it.contains("\"OPTTYPE\":3") })
    }
}
