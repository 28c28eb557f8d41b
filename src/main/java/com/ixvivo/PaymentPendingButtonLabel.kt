/*
 * Picks the label of a pending-payment cancel button from two flags and shows it as bold 22sp
 * text.
 */
package com.ixvivo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
fun RowScope.PaymentPendingButtonLabel(
    isTerminalLocked: Boolean,
    isCancelling: Boolean
) {
    // Lock is checked first, so when both flags are true the label reads "Waiting...".
    val label = when {
        isTerminalLocked -> "Waiting..."
        isCancelling -> "Cancelling..."
        else -> "Cancel Payment"
    }

    // White whenever either flag is set; black only in the idle state.
    Text(
        text = label,
        color = if (isCancelling || isTerminalLocked) Color.White else Color.Black,
        fontSize = 22.sp,
        fontFamily = poppins,
        fontWeight = FontWeight.Bold
    )
}
