/*
 * Draws the keypad as a modal layer. A transparent full-screen box closes the dialog when tapped,
 * and a fixed-size dark panel is centered inside it to host KeypadDialogBody. The twelve state
 * holders pass through unchanged, so the body reads and writes the same state as the caller that
 * owns showKeypadDialog.
 */
package com.ixvivo

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.ixvivo.domain.model.Product
import com.ixvivo.presentation.state.MainUiState

@Composable
internal fun KeypadDialogContent(
    showKeypadDialog: MutableState<Boolean>,
    keypadInput: MutableState<String>,
    keypadError: MutableState<String?>,
    keypadCountdown: MutableState<Int>,
    allSlotsDisabled: MutableState<Boolean>,
    comingSoonActive: MutableState<Boolean>,
    comingSoonMessage: MutableState<String>,
    globalSlotDisableReason: MutableState<String?>,
    uiState: State<MainUiState>,
    paymentPendingProduct: MutableState<Product?>,
    selectedProductId: MutableState<Long?>,
    selectedProductNonce: MutableState<Int>,
) {
    // Each clickable gets its own remembered interaction source, kept across recompositions.
    // Indication is null on both, so taps draw no ripple or highlight.
    val keypadOverlaySource = remember { MutableInteractionSource() }
    val keypadBoxClickSource = remember { MutableInteractionSource() }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Transparent)
            .clickable(
                interactionSource = keypadOverlaySource,
                indication = null,
                onClick = { showKeypadDialog.value = false },
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The panel is fixed at 686 by 862 dp with 16 dp corners and no elevation, and its size
        // does not follow the screen.
        Surface(
            modifier = Modifier
                .width(686.dp)
                .height(862.dp)
                .clickable(
                    interactionSource = keypadBoxClickSource,
                    indication = null,
                    onClick = { /* Consume clicks inside dialog so outside tap only dismisses */ },
                ),
            shape = RoundedCornerShape(16.dp),
            color = Color(0xFF4A4A4A),
            elevation = 0.dp,
        ) {
            // Every state holder is forwarded by name, including showKeypadDialog, so controls
            // inside the body can close the dialog as well.
            KeypadDialogBody(
                keypadInput = keypadInput,
                keypadError = keypadError,
                keypadCountdown = keypadCountdown,
                showKeypadDialog = showKeypadDialog,
                allSlotsDisabled = allSlotsDisabled,
                comingSoonActive = comingSoonActive,
                comingSoonMessage = comingSoonMessage,
                globalSlotDisableReason = globalSlotDisableReason,
                uiState = uiState,
                paymentPendingProduct = paymentPendingProduct,
                selectedProductId = selectedProductId,
                selectedProductNonce = selectedProductNonce,
            )
        }
    }
}
