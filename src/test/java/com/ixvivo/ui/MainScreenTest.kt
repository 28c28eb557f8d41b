/*
 * Tests the main screen under the KIOSK_SCREEN qualifiers. They check the first product sync
 * request and the page buttons. They also open a product's detail and enter slots on the keypad,
 * including values it must reject. Finally, "Buy now" must send a card payment request to
 * fixture.terminal.
 */
package com.ixvivo.ui

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.ixvivo.domain.model.PaymentState
import com.ixvivo.pumpUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import com.ixvivo.KIOSK_SCREEN

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = KIOSK_SCREEN)
class MainScreenTest : KioskUiTest() {

    /** A key of the keypad dialog (the grid's slot badges carry the same digits). */
    private fun key(text: String) {
        // Matches only clickable nodes inside a dialog, so a grid badge with the same digit is
        // never clicked instead of the key.
        compose.onNode(hasText(text) and hasClickAction() and hasAnyAncestor(isDialog())).performClick()
        compose.waitForIdle()
    }

    @Test
    fun productsSyncFromTheApiOntoTheFirstPage() {
        // Exactly one request reached the products API, and it included machine_id.
        assertTrue(fixture.productsApi.requests.single().contains("machine_id"))
        compose.onNodeWithText("Cola").assertIsDisplayed()
        compose.onNodeWithText("Cookies").assertDoesNotExist() // slot 13 is on page 2
        fixture.screenshot("main-pages")
    }

    @Test
    fun nextPreviousAndDotsChangePage() {
        // ▶ moves to page 2, where slot 13's Cookies is, and ◀ returns to page 1 with Cola.
        tap("▶")
        compose.onNodeWithText("Cookies").assertExists()
        tap("◀")
        compose.onNodeWithText("Cola").assertExists()
    }

    @Test
    fun tappingACardOpensItsDetail() {
        tap("Orange Juice")
        compose.onNodeWithText("Fresh orange juice, 250 ml").assertExists()
        tap("Close")
        compose.onNodeWithText("Fresh orange juice, 250 ml").assertDoesNotExist()
    }

    @Test
    fun keypadPicksASlotAndRejectsBadOnes() {
        tap("Buy")
        key("1"); key("2"); key("OK")
        // Slot 12 opens the detail whose description is "Fruit gums, 100 g".
        compose.onNodeWithText("Fruit gums, 100 g").assertExists()
        tap("Close")

        tap("Buy")
        key("6"); key("1")
        // 6 then 1 gives 61, which is flagged as invalid while typing. OK then shows the allowed
        // range 1 to 60.
        compose.onNodeWithText("Invalid slot").assertExists()
        key("OK")
        compose.onNodeWithText("Enter a number from 1 to 60").assertExists()
        key("3"); key("0"); key("OK")
        // The next 3, 0 is read as slot 30, so the rejected entry does not remain. A slot with no
        // product gets its own message.
        compose.onNodeWithText("No product found for slot 30").assertExists()
    }

    @Test
    fun buyNowRequestsTheCardPaymentForThatProduct() {
        tap("Cola")
        tap("Buy now")
        pumpUntil("terminal got the request") { fixture.terminal.paymentSlot == 1 }
        // The amount comes from the synced Cola product in slot 1, sent as the string "2.50".
        assertEquals("2.50", fixture.terminal.paymentAmount)
        compose.onNodeWithText("Cancel Payment").assertExists()
    }
}
