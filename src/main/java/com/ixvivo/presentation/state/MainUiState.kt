/*
 * Holds one immutable snapshot of the main screen's state: the product list, loading progress, the
 * debug purchase-lab inputs and events, the product being vended or taken, the payment state and
 * lock, and the support status. The defaults describe the first frame, which is loading with an
 * initializing message and no products.
 */
package com.ixvivo.presentation.state

import com.ixvivo.domain.model.PaymentState
import com.ixvivo.domain.model.Product

/**
 * The purchase-lab slot and amount inputs are kept as raw text, "1" and "1.00", rather than as
 * parsed numbers.
 */
data class MainUiState(
    val products: List<Product> = emptyList(),
    val isLoading: Boolean = true,
    val loadingMessage: String = "Initializing system...",
    val syncComplete: Boolean = false,

    // Debug UI state
    val debugAdminMessage: String? = null,
    val purchaseLabSlotInput: String = "1",
    val purchaseLabAmountInput: String = "1.00",
    val purchaseLabSummary: String? = null,
    val purchaseLabEvents: List<String> = emptyList(),
    val purchaseLabTopSignatures: List<String> = emptyList(),

    // Vending/take UI state
    val vendingProduct: Product? = null,
    val takeProduct: Product? = null,
    val paymentState: PaymentState = PaymentState.IDLE,

    val paymentSelectionLocked: Boolean = false,
    val paymentLockMessage: String? = null,
    val paymentLockProductName: String? = null,
    val supportErrorMessage: String? = null,
    val supportMachineStatus: String = "Normal",
)
