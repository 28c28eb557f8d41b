/*
 * Lays out a paged product screen: a header, a horizontally paged product grid, page dots, and a
 * pad of previous, buy, help and next controls, followed by dialogs and screens that appear only
 * while their state calls for them. MainScreenContent gets almost all of its state from its
 * caller. Reading a MutableState here recomposes the layout when it changes, and the same holders
 * are passed to the click and gesture helpers that write them. Paging goes only through
 * pagerState, driven by the custom drag handler, the dots and the arrow cards, because the pager's
 * own scrolling is turned off. The product dialog and payment pending screen also wait until
 * uiState reports syncComplete.
 */
package com.ixvivo

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.AlertDialog
import androidx.compose.material.Card
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.ixvivo.config.AppConfig
import com.ixvivo.domain.model.PaymentState
import com.ixvivo.domain.model.Product
import com.ixvivo.presentation.state.MainUiState
import com.ixvivo.presentation.viewmodel.PaymentViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class MainScreenContent(
    private val showCompanyInfoDialog: MutableState<Boolean>,
    private val lastMachineIdTapAtMs: MutableState<Long>,
    private val machineIdTapCount: MutableState<Int>,
    private val debugUnlockPassword: MutableState<String>,
    private val debugUnlockError: MutableState<String?>,
    private val showDebugUnlockDialog: MutableState<Boolean>,
    private val pageCount: Int,
    private val pagerState: PagerState,
    private val selectedProduct: Product?,
    private val showKeypadDialog: MutableState<Boolean>,
    private val hwAccelEnabled: MutableState<Boolean>,
    private val currentMachineId: State<Int>,
    private val pagerSwipeThresholdPx: Float,
    private val scope: CoroutineScope,
    private val pagerDragAccum: MutableState<Float>,
    private val pages: List<List<Product>>,
    private val gridStates: SnapshotStateMap<Int, LazyGridState>,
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
    private val flatCards: MutableState<Boolean>,
    private val keypadInput: MutableState<String>,
    private val keypadError: MutableState<String?>,
    private val showHelpDialog: MutableState<Boolean>,
    private val paymentViewModel: PaymentViewModel,
    private val onProductBuyClicked: (Product) -> Unit,
    private val paymentLockMessage: String,
    private val paymentLockProductName: String,
    private val comingSoonMessage: MutableState<String>,
) : (@Composable () -> Unit) {
    // Everything is composed in one Column, so the weighted pager box fills whatever height the
    // header, dots and 150dp pad row leave over. The conditional dialogs and screens are composed
    // after the pad each time, and each one appears or disappears as the state it reads changes.
    @Composable
    override fun invoke() {
Column(
            modifier = Modifier.padding(bottom = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Reading hwAccelEnabled.value and currentMachineId.value here subscribes this
            // composition to both, so the header recomposes when either changes. The machine-id
            // tap action gets the tap timestamp, the tap counter and the debug unlock fields,
            // which leaves the header itself without that state.
            Header(
                { showCompanyInfoDialog.value = true },
                MachineIdTapAction(
                    lastMachineIdTapAtMs,
                    machineIdTapCount,
                    debugUnlockPassword,
                    debugUnlockError,
                    showDebugUnlockDialog
                ),
                hwAccelEnabled.value,
                AppConfig.formatMachineId(currentMachineId.value),
            )

            // weight(1f) is the only flexible height in the column, so the pager shrinks or grows
            // with the screen while the other rows keep their fixed sizes.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxSize()
                    .padding(bottom = 0.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // With zero spacing, neighbouring pages sit edge to edge during page changes.
                val itemSpacing = 0.dp
                val pageSpacing = itemSpacing
                // userScrollEnabled = false turns off the pager's built-in swipe, so page changes
                // come only from the drag handler below, the dots and the arrow cards.
                HorizontalPager(
                    state = pagerState,
                    modifier = Modifier
                        .fillMaxSize()
                        // Accumulate horizontal drags and change page once the swipe threshold is passed.
                        .pointerInput(pageCount, pagerState.currentPage) {
                            // Keying pointerInput on pageCount and currentPage restarts this
                            // block, with a fresh handler, whenever either changes, so the handler
                            // always works from the current page. pagerDragAccum lives outside the
                            // block, so its value is not tied to any single handler instance.
                            PagerHorizontalDragHandler(
                                pageCount = pageCount,
                                pagerSwipeThresholdPx = pagerSwipeThresholdPx,
                                coroutineScope = scope,
                                pagerDragAccum = pagerDragAccum,
                                pagerState = pagerState
                            )(this)
                        },
                    pageSpacing = pageSpacing,
                    userScrollEnabled = false,
                    reverseLayout = false,
                ) { page ->
                    // Each page keeps its own grid state (PagerPageContent's gridStates.getOrPut) and
                    // an index outside pages yields an empty grid.
                    PagerPageContent(
                        pages = pages,
                        gridStates = gridStates,
                        pagerState = pagerState,
                        paymentSelectionLocked = paymentSelectionLocked,
                        uiState = uiState,
                        paymentPendingProduct = paymentPendingProduct,
                        allSlotsDisabled = allSlotsDisabled,
                        selectedProductId = selectedProductId,
                        selectedProductNonce = selectedProductNonce,
                        comingSoonActive = comingSoonActive,
                        globalSlotDisableReason = globalSlotDisableReason,
                        hideImages = hideImages,
                        imageDecodeSize = imageDecodeSize,
                        hideText = hideText,
                        hideOutOfStockOverlay = hideOutOfStockOverlay,
                        limitItems = limitItems,
                        disableSpacing = disableSpacing,
                        flatCards = flatCards,
                    )(this, page)
                }
            }

            // currentPage is read during composition here and in the arrow cards, so the dots and
            // the enabled state of both arrows are recomputed whenever the page changes.
            PagerDots(
                pageCount = pageCount,
                currentPage = pagerState.currentPage,
                onDotClicked = com.ixvivo.pagerDotsSelect(pageCount, scope, pagerState),
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .padding(vertical = 6.dp)
            )

            // Navigation pad
            val cornerRadiusPad = 72.dp
            // A 72dp radius on a row 150dp high is just under half the height, which gives nearly
            // round ends.
            val rowShapePad = RoundedCornerShape(cornerRadiusPad)
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 10.dp)
                    .height(150.dp)
                    .background(color = Color.White, shape = rowShapePad),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Previous page
                val prevPageInteractionSource = remember { MutableInteractionSource() }
                // indication = null removes the press ripple. enabled turns the card off on the
                // first page, so prevPage's callback cannot be called from page 0.
                Card(
                    modifier = Modifier
                        .size(140.dp)
                        .clickable(
                            interactionSource = prevPageInteractionSource,
                            indication = null,
                            enabled = pagerState.currentPage > 0,
                            onClick = com.ixvivo.prevPage(scope, pagerState)
                        ),
                    shape = CircleShape,
                    elevation = 0.dp
                ) {
                    // prevIcon receives pagerState, so whatever it draws can follow the current
                    // page.
                    com.ixvivo.prevIcon(pagerState)
                }

                // Buy card
                Card(
                    modifier = Modifier
                        .height(130.dp)
                        .width(190.dp)
                        .clickable(
                            onClick = com.ixvivo.buyClick(
                                paymentSelectionLocked = paymentSelectionLocked,
                                allSlotsDisabled = allSlotsDisabled,
                                keypadInput = keypadInput,
                                keypadError = keypadError,
                                showKeypadDialog = showKeypadDialog
                            )
                        ),
                    shape = RoundedCornerShape(14.dp),
                    elevation = 0.dp,
                    content = { com.ixvivo.buyCardContent() }
                )

                // Help card
                Card(
                    modifier = Modifier
                        .height(130.dp)
                        .width(190.dp)
                        .clickable(
                            onClick = com.ixvivo.helpClick(showHelpDialog)
                        ),
                    shape = RoundedCornerShape(14.dp),
                    elevation = 0.dp,
                    content = { com.ixvivo.helpCardContent() }
                )

                // Next page
                val nextPageInteractionSource = remember { MutableInteractionSource() }
                // The upper bound uses pages.size, not pageCount. With three pages, currentPage 2
                // gives 2 < 2, which is false, so the card is off on the last page, and an empty
                // pages list keeps it off altogether.
                Card(
                    modifier = Modifier
                        .size(140.dp)
                        .clickable(
                            interactionSource = nextPageInteractionSource,
                            indication = null,
                            enabled = pages.isNotEmpty() && pagerState.currentPage < pages.size - 1,
                            onClick = com.ixvivo.nextPage(scope, pages, pagerState)
                        ),
                    shape = CircleShape,
                    elevation = 0.dp
                ) {
                    com.ixvivo.nextIcon(pages, pagerState)
                }
            }

            // Product detail dialog - wait for sync to complete
            if (uiState.value.syncComplete) {
                // selectedProduct is the value captured at construction, while selectedProductId
                // and selectedProductNonce are live state handed on to the dismiss and buy
                // helpers.
                selectedProduct?.let { product ->
                    // Use product ID and selection nonce as key to ensure dialog recreates when new product is selected
                    key("product_dialog_${product.id}_${selectedProductNonce.value}") {
                        // The key mixes id and nonce. Product 7 with nonce 3 gives
                        // "product_dialog_7_3", so bumping the nonce throws away the old dialog's
                        // remembered state even when the same product is picked again.
                        ProductDetailDialog(
                            product = product,
                            onDismiss = com.ixvivo.productDialogDismiss(product, selectedProductId),
                            onBuyNow = com.ixvivo.productDialogBuy(
                                paymentSelectionLocked = paymentSelectionLocked,
                                paymentViewModel = paymentViewModel,
                                allSlotsDisabled = allSlotsDisabled,
                                selectedProductId = selectedProductId,
                                paymentPendingProduct = paymentPendingProduct
                            )
                        )
                    }
                }
            }

            // Payment pending screen - show when a product is pending payment - wait for sync to complete
            if (uiState.value.syncComplete) {
                // The pending product comes from live state, so once paymentPendingCallback or
                // paymentPendingDismiss updates paymentPendingProduct, recomposition removes or
                // replaces this screen.
                paymentPendingProduct.value?.let { pendingProduct ->
                    PaymentPendingScreen(
                        product = pendingProduct,
                        onPaymentComplete = com.ixvivo.paymentPendingCallback(onProductBuyClicked, pendingProduct, paymentPendingProduct),
                        onCancel = com.ixvivo.paymentPendingDismiss(paymentPendingProduct)
                    )
                }
            }

            // Terminal lock screen. User must confirm to dismiss.
            // Suppress if payment pending screen is showing to avoid overlap.
            if (uiState.value.paymentState == PaymentState.TERMINAL_LOCKED && paymentPendingProduct.value == null) {
                // The empty onDismissRequest means a back press or an outside tap does not close
                // this dialog. It goes away only when paymentState leaves TERMINAL_LOCKED or a
                // pending product appears.
                AlertDialog(
                    onDismissRequest = { /* no-op */ },
                    confirmButton = { com.ixvivo.terminalLockedConfirmButton() },
                    title = { com.ixvivo.terminalLockedTitle() },
                    text = {
                        Column{
                            // paymentLockMessage and paymentLockProductName are plain strings
                            // fixed at construction, so they show the text this instance was built
                            // with.
                            Text(
                            text = paymentLockMessage,
                            color = Color.Gray,
                            fontSize = 16.sp,
                        )
                        Text(
                            text = paymentLockProductName,
                            fontSize = 16.sp,
                            color = Color.Gray,
                        )
                        }
                    }
                )
            }

            // Keypad dialog
            if (showKeypadDialog.value) {
                // Countdown for auto-close
                val countdown = remember { mutableStateOf(60) }

                // The countdown state is remembered inside the if, so it is dropped when the
                // dialog closes and starts again from 60 on the next opening. Leaving the if also
                // cancels this effect.
                LaunchedEffect(showKeypadDialog.value) {
                    // The effect is only launched while the flag is true, so this check matters
                    // only if the key changes while the coroutine is running.
                    if (showKeypadDialog.value) {
                        countdown.value = 60
                        // The loop rereads both values on each pass, so closing the dialog ends it
                        // early, and any write to countdown from the dialog content changes the
                        // remaining time. Starting from 60, about sixty one-second waits bring it
                        // to 0.
                        while (countdown.value > 0 && showKeypadDialog.value) {
                            delay(1000)
                            countdown.value -= 1
                        }
                        // Auto-close when the countdown runs out
                        if (countdown.value == 0 && showKeypadDialog.value) {
                            // Closing here goes through the same flag the rest of the screen
                            // reads, so the dialog and this effect both leave composition on the
                            // next recomposition.
                            showKeypadDialog.value = false
                        }
                    }
                }

                // usePlatformDefaultWidth = false lets the keypad content set its own width
                // instead of the platform's default dialog width.
                Dialog(
                    onDismissRequest = MainScreenCloseKeypadDialog(showKeypadDialog),
                    properties = DialogProperties(
                        usePlatformDefaultWidth = false
                    ),
                ) {
                    // The keypad gets the same state holders as the pager pages: selection,
                    // pending product, slot-disable and coming-soon state. Changes it makes
                    // therefore show up in the grid, the product dialog and the payment pending
                    // screen.
                    KeypadDialogContent(
                        showKeypadDialog = showKeypadDialog,
                        keypadInput = keypadInput,
                        keypadError = keypadError,
                        keypadCountdown = countdown,
                        allSlotsDisabled = allSlotsDisabled,
                        comingSoonActive = comingSoonActive,
                        comingSoonMessage = comingSoonMessage,
                        globalSlotDisableReason = globalSlotDisableReason,
                        uiState = uiState,
                        paymentPendingProduct = paymentPendingProduct,
                        selectedProductId = selectedProductId,
                        selectedProductNonce = selectedProductNonce
                    )
                }
            }

            // Product vending screen - show when product is being dispensed
            uiState.value.vendingProduct?.let { product ->
                Log.d("MainScreen", "Showing VendingProductScreen for: ${product.name}")
                // The log call runs in composition, so it is written again on every recomposition
                // while vendingProduct is set, not just once per product.
                VendingProductScreen(product)
            }

            // Take product screen - show after product is dispensed
            uiState.value.takeProduct?.let { product ->
                Log.d("MainScreen", "Showing TakeProductScreen for: ${product.name}")
                // Both callbacks go to paymentViewModel. Taking the product triggers
                // FinalizePaymentOnTakeAction and dismissing triggers ForceProductTakenAction, and
                // the screen stays until uiState clears takeProduct.
                TakeProductScreen(
                    product = product,
                    onTakeProduct = FinalizePaymentOnTakeAction(paymentViewModel),
                    onDismiss = ForceProductTakenAction(paymentViewModel),
                )
            }
        }
    }
}
