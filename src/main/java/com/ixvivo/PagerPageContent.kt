/*
 * Renders one pager page as a product grid, or centred placeholder text when there are no pages at
 * all. Each page keeps its own LazyGridState in gridStates, and display flags are read from shared
 * MutableStates on each composition. A product click passes through a chain of guards: pager
 * motion, the payment lock, a pending payment and a global slot disable. Only when none of these
 * apply does it record the product id and bump a nonce.
 */
package com.ixvivo

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import com.ixvivo.domain.model.Product
import com.ixvivo.presentation.state.MainUiState

class PagerPageContent (
    private val pages: List<List<Product>>,
    private val gridStates: SnapshotStateMap<Int, LazyGridState>,
    private val pagerState: PagerState,
    private val paymentSelectionLocked: Boolean,
    private val uiState: State<MainUiState>,
    private val paymentPendingProduct: MutableState<Product?>,
    private val allSlotsDisabled: MutableState<Boolean>,
    private val selectedProductId: MutableState<Long?>,
    private val selectedProductNonce: MutableState<Int>,
    private val comingSoonActive: MutableState<Boolean>,
    private val globalSlotDisableReason: MutableState<String?>,
    private val hideImages: MutableState<Boolean>,
    private val imageDecodeSize: MutableState<Int>,
    private val hideText: MutableState<Boolean>,
    private val hideOutOfStockOverlay: MutableState<Boolean>,
    private val limitItems: MutableState<Boolean>,
    private val disableSpacing: MutableState<Boolean>,
    private val flatCards: MutableState<Boolean>
) {
    @Composable operator fun invoke(
        pagerScope: PagerScope,
        page: Int
    ) {
        if (pages.isNotEmpty()) {
            key("page_$page") {
                // getOrPut creates a grid state the first time a page index is composed and reuses
                // it afterwards, so coming back to a page keeps its scroll position.
                val state = gridStates.getOrPut(page) { LazyGridState() }
                // getOrElse yields an empty grid for a page index outside pages, e.g. while a
                // refresh has just shrunk pages under the pager.
                val itemsOnPage = pages.getOrElse(page) { emptyList() }
                GridPage(
                    items = itemsOnPage,
                    isScrollEnabled = !pagerState.isScrollInProgress,
                    state = state,
                    disabledReason = if (!comingSoonActive.value) globalSlotDisableReason.value else null,
                    showComingSoon = false,
                    hideImages = hideImages.value,
                    imageSize = imageDecodeSize.value,
                    hideText = hideText.value,
                    hideOutOfStockImage = hideOutOfStockOverlay.value,
                    limitItems = limitItems.value,
                    disableSpacing = disableSpacing.value,
                    flatCards = flatCards.value,
                    onItemClick = remember(
                        pagerState,
                        paymentSelectionLocked,
                        uiState,
                        paymentPendingProduct,
                        allSlotsDisabled,
                        selectedProductId,
                        selectedProductNonce
                    ) {
                        { product: Product ->
                            when {
                                // The branches are checked in order and the first match wins. A
                                // click during a page swipe is dropped silently, while the other
                                // rejections are logged.
                                pagerState.isScrollInProgress -> Unit
                                paymentSelectionLocked -> {
                                    MachineInfoLogger.log("MainScreen", "Ignoring product click while payment session is locked: ${uiState.value.paymentState}")
                                }
                                paymentPendingProduct.value != null -> {
                                    MachineInfoLogger.log("MainScreen", "Ignoring product click during active payment flow")
                                }
                                allSlotsDisabled.value -> {
                                    MachineInfoLogger.log("MainScreen", "Ignoring product click - global slot disable active")

                                }
                                else -> {
                                    MachineInfoLogger.log("MainScreen", "MAIN SELECTION - Product clicked: ID=${product.id}, Name=${product.name}")
                                    selectedProductId.value = product.id
                                    // Bumping the nonce makes each accepted click a distinct
                                    // change, even when the same product is chosen twice in a row
                                    // and the id alone stays equal.
                                    selectedProductNonce.value += 1
                                }
                            }
                        }
                    }
                )
            }
        } else {
            // Shown for every page index while pages is empty.
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                Text(text = "No products available", fontSize = 18.sp, fontFamily = poppins)
            }
        }
    }
}
