/*
 * Shows a blocking payment dialog for one product while a session is pending, with a 60-second
 * countdown that asks the view model to cancel when it runs out. Results come from the view
 * model's paymentResult flow. Success reports back through onPaymentComplete, and cancellation
 * calls onCancel. A failure opens an error dialog that closes itself after 10 seconds and then
 * reports the failure. The countdown ticks only while the session state is PENDING, so cancelling
 * or a locked terminal freezes it until the state returns to PENDING.
 */
package com.ixvivo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.ixvivo.domain.model.PaymentResult
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.hilt.navigation.compose.hiltViewModel
import com.ixvivo.domain.model.PaymentState
import com.ixvivo.domain.model.Product
import com.ixvivo.presentation.viewmodel.PaymentViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

@Composable
fun PaymentPendingScreen(
    product: Product,
    onPaymentComplete: (Boolean, String) -> Unit,
    onCancel: () -> Unit
) {
    val paymentViewModel: PaymentViewModel = hiltViewModel()
    val paymentSession = paymentViewModel.paymentSession.collectAsState()

    // The MutableState object is kept so PaymentPendingContent gets the state holder itself rather
    // than a snapshot Int.
    val timeRemainingState = remember { mutableStateOf(60) }
    var timeRemaining by timeRemainingState
    var isProcessing by remember { mutableStateOf(true) }
    var showErrorDialog by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf("") }

    val context = LocalContext.current

    val isCancelling = paymentSession.value.state == PaymentState.CANCELLING
    val isTerminalLocked = paymentSession.value.state == PaymentState.TERMINAL_LOCKED

    // Handle payment result
    LaunchedEffect(Unit) {
        // Keyed on Unit, so the flow is collected once for as long as the screen is composed;
        // launchIn(this) ends collection when the effect leaves composition.
        paymentViewModel.paymentResult.onEach { result ->
            when (result) {
                is PaymentResult.Success -> {
                    isProcessing = false
                    onPaymentComplete(true, result.message)
                }
                is PaymentResult.Failure -> {
                    isProcessing = false
                    errorMessage = result.message.ifBlank { "Payment failed" }
                    showErrorDialog = true
                }
                // A completed cancel closes the pending screen.
                PaymentResult.Cancelled -> onCancel()
            }
        }.launchIn(this)
    }

    // Core timer - uses session state
    LaunchedEffect(timeRemaining, paymentSession.value.state) {
        // Stop timer if cancelling OR terminal locked
        if (paymentSession.value.state != PaymentState.PENDING) return@LaunchedEffect

        // Each run waits a second and decrements, and the changed key restarts the effect, so 60
        // counts down over about 60 runs. If the state changes mid-delay, the run is cancelled and
        // the partial second is lost.
        if (timeRemaining > 0 && isProcessing) {
            delay(1000)
            timeRemaining--
        } else if (timeRemaining <= 0 && isProcessing) {
            // At zero no key changes afterwards, so this runs once unless the session state
            // changes again.
            paymentViewModel.cancelPayment()
        }
    }

    // Resume pending state when returning from terminal lock
    LaunchedEffect(paymentSession.value.state) {
        // Re-arms the timer on every return to PENDING, including after a failure has set
        // isProcessing to false.
        if (paymentSession.value.state == PaymentState.PENDING) {
            // Terminal lock was released, the timer will naturally resume
            isProcessing = true
        }
    }

    // Error Dialog
    if (showErrorDialog) {
        // Whether closed by its own countdown or by the content's dismiss, this hides the dialog
        // and reports failure with the shown message.
        PaymentErrorDialog(
            errorMessage = errorMessage,
            onDismiss = {
                showErrorDialog = false
                onPaymentComplete(false, errorMessage)
            }
        )
    }

    // Main payment dialog
    Dialog(
        onDismissRequest = { /* No dismiss - payment must complete or cancel */ }
    ) {
        Surface(
            modifier = Modifier.fillMaxWidth().height(528.dp), // Fixed height
            shape = RoundedCornerShape(8.dp),
            color = Color.White,
            elevation = 0.dp
        ) {
            // PaymentPendingContent returns a lambda, which is invoked here to emit the content.
            PaymentPendingContent(
                isCancelling = isCancelling,
                isTerminalLocked = isTerminalLocked,
                product = product,
                context = context,
                paymentSession = paymentSession,
                timeRemaining = timeRemainingState,
                paymentViewModel = paymentViewModel
            ).invoke()
        }
    }
}

@Composable
fun PaymentErrorDialog(errorMessage: String, onDismiss: () -> Unit) {
    // Uses the same self-restarting countdown as the pending screen: 10 one-second runs, then
    // onDismiss on the run at 0.
    var timeRemaining by remember { mutableStateOf(10) }

    // Auto-dismiss countdown
    LaunchedEffect(timeRemaining) {
        if (timeRemaining > 0) {
            delay(1000)
            timeRemaining--
        } else {
            onDismiss()
        }
    }

    // An empty onDismissRequest keeps back presses and outside taps from closing it, so only the
    // countdown or the content's onDismiss ends it.
    Dialog(onDismissRequest = { /* No dismiss */ }) {
        Surface(
            modifier = Modifier.fillMaxWidth().height(384.dp),
            shape = RoundedCornerShape(8.dp),
            color = Color.White,
            elevation = 0.dp
        ) {
            PaymentErrorDialogContent(
                errorMessage = errorMessage,
                timeRemaining = timeRemaining,
                onDismiss = onDismiss
            )
        }
    }
}
