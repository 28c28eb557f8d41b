/*
 * Draws the waiting screen shown while a card payment is pending: a headline, the product's image,
 * name and formatted price, a spinner, a status line and a countdown, above a full-width button
 * bar. Two flags, isTerminalLocked and isCancelling, choose every text and most colors. Where both
 * are true, the terminal-locked branch wins. Live values come from paymentSession and
 * timeRemaining, which are Compose State objects read during composition, so changes to them
 * redraw the screen. The button's click handler and label come from paymentPendingClick and
 * PaymentPendingButtonLabel, which are given the same flags and the view model.
 */
package com.ixvivo

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Divider
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.rememberAsyncImagePainter
import coil.request.CachePolicy
import coil.request.ImageRequest
import com.ixvivo.config.AppColors
import com.ixvivo.domain.model.PaymentSessionSnapshot
import com.ixvivo.domain.model.Product
import com.ixvivo.presentation.viewmodel.PaymentViewModel

/**
 * The two flags are captured as plain Booleans, not State, so a caller must build a new instance
 * for the screen to reflect a change in them; only the session and the countdown update in place.
 */
internal class PaymentPendingContent(
    private val isCancelling: Boolean,
    private val isTerminalLocked: Boolean,
    private val product: Product,
    private val context: Context,
    private val paymentSession: State<PaymentSessionSnapshot>,
    private val timeRemaining: MutableState<Int>,
    private val paymentViewModel: PaymentViewModel
) {
    @Composable
    fun invoke() {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // weight(1f) gives this column all the height left after the 72dp row below, which
            // keeps the button bar pinned to the bottom edge.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(20.dp)
                    .fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The lock check comes first, so a locked terminal shows its headline even while a
                // cancel is also under way.
                val headline = if (isTerminalLocked) {
                    "Waiting For Payment Terminal"
                } else if (isCancelling) {
                    "Cancelling Payment Request"
                } else {
                    "Payment in Progress"
                }
                Text(
                    text = headline,
                    color = AppColors.slotBlue,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = poppins
                )
                Divider(color = Color.LightGray)

                // The Coil request enables both memory and disk caching, so showing this screen
                // again for the same imageUrl can reuse the loaded image. The picture is cropped
                // to fill a 168dp square on a white rounded background.
                Image(
                    painter = rememberAsyncImagePainter(model = ImageRequest.Builder(
                        LocalContext.current
                    ).data(product.imageUrl)
                        .diskCachePolicy(CachePolicy.ENABLED)
                        .memoryCachePolicy(CachePolicy.ENABLED)
                        .build(), contentScale = ContentScale.Crop),
                    contentDescription = product.name,
                    modifier = Modifier
                        .size(168.dp)
                        .background(Color.White, RoundedCornerShape(8.dp)),
                    contentScale = ContentScale.Crop
                )
                Column(verticalArrangement = Arrangement.spacedBy(3.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        text = product.name,
                        color = Color.Black,
                        fontSize = 19.sp,
                        fontWeight = FontWeight.Medium,
                        fontFamily = poppins,
                        textAlign = TextAlign.Center,
                        maxLines = 2
                    )
                    // The currency format is read again on each recomposition of this block, and
                    // the price text is produced by applyCurrencyFormat with that format.
                    val currencyFormat = MachineSettingsStore.getCurrencyFormat(context)
                    Text(
                        text = MachineSettingsStore.applyCurrencyFormat(product.price, currencyFormat),
                        color = AppColors.slotBlue,
                        fontSize = 24.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = poppins
                    )
                }

                CircularProgressIndicator(
                    modifier = Modifier.size(48.dp),
                    color = AppColors.slotBlue,
                    strokeWidth = 3.dp
                )

                // When locked, the session's statusMessage is preferred, and the fixed sentence is
                // used only when that message is null. The other two states use fixed prompts.
                Text(
                    text =
                        if (isTerminalLocked) {
                            paymentSession.value.statusMessage
                                ?: "The previous payment is still closing. New purchases are blocked until the terminal reports idle."
                        } else if (isCancelling) {
                            "Please wait while we cancel your payment request..."
                        } else {
                            "Please insert your card or tap your mobile payment"
                        },
                    fontSize = 17.sp,
                    color = Color.Gray,
                    fontFamily = poppins,
                    textAlign = TextAlign.Center
                )
                // A numeric countdown appears only in the normal state. For example, timeRemaining
                // 10 shows "Time remaining: 10s" in bold slotBlue, while 11 shows it in normal
                // gray. Cancelling and locked states replace it with a fixed progress phrase.
                Text(
                    text =
                        if (isTerminalLocked) {
                            "Terminal recovery in progress..."
                        } else if (isCancelling) {
                            "Cancelling..."
                        } else {
                            "Time remaining: ${timeRemaining.value}s"
                        },
                    fontSize = 17.sp,
                    color = if (!isCancelling && !isTerminalLocked && timeRemaining.value <= 10) AppColors.slotBlue else Color.Gray,
                    fontWeight =
                        if (!isCancelling && !isTerminalLocked && timeRemaining.value <= 10) {
                            FontWeight.Bold
                        } else {
                            FontWeight.Normal
                        },
                    fontFamily = poppins
                )
            }
            // The bar's own background switches to red while cancelling and is white otherwise.
            // The button's weight fills the width of the bar, so this colour sits behind the
            // button.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(72.dp)
                    .background(if (isCancelling) Color(0xFFE53935) else Color.White),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                    // The button is enabled only when neither flag is set. In the locked and
                    // cancelling states it is disabled, and its disabled colors are red with white
                    // content, so it still appears as a solid red bar. In the normal state it
                    // keeps slotBlue.
                    val cancelButtonEnabled = !isCancelling && !isTerminalLocked
                    // The click handler is built from the current flags and the view model when
                    // this line composes, and the label composable receives the same flags, so the
                    // button's behaviour and text stay in step with the state shown above.
                    Button(
                        onClick = paymentPendingClick(isCancelling, isTerminalLocked, paymentViewModel),
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight(),
                        enabled = cancelButtonEnabled,
                        shape = RectangleShape,
                        colors = ButtonDefaults.buttonColors(
                            backgroundColor = if (isCancelling || isTerminalLocked) Color(0xFFE53935) else AppColors.slotBlue,
                            disabledBackgroundColor = if (isCancelling || isTerminalLocked) Color(0xFFE53935) else AppColors.slotBlue,
                            disabledContentColor = if (isCancelling || isTerminalLocked) Color.White else Color.Black
                        ),
                        content = { PaymentPendingButtonLabel(isTerminalLocked, isCancelling) }
                    )
            }
        }
    }

}
