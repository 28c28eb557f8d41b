/*
 * Draws a slot-number keypad panel in Compose and connects its buttons to action objects that
 * share state holders owned by the caller. The header shows a title, the remaining countdown and a
 * Clear button. Below it, a read-only field shows keypadInput and an optional line shows
 * keypadError. Each button gets an action built from only the state it needs, so presses change
 * those MutableState values and the panel redraws from them. The companion's onDigitPressed
 * restarts the countdown, appends a digit, keeps at most two characters and rejects entries above
 * 60.
 */
package com.ixvivo

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixvivo.domain.model.Product
import com.ixvivo.presentation.state.MainUiState

/**
 * Creates none of its state. Every constructor argument is a holder passed in, and the panel reads
 * and writes it in place, so the caller sees every change.
 */
internal class KeypadPanelContent(
    private val keypadInput: MutableState<String>,
    private val keypadError: MutableState<String?>,
    private val keypadCountdown: MutableState<Int>,
    private val showKeypadDialog: MutableState<Boolean>,
    private val allSlotsDisabled: MutableState<Boolean>,
    private val comingSoonActive: MutableState<Boolean>,
    private val comingSoonMessage: MutableState<String>,
    private val globalSlotDisableReason: MutableState<String?>,
    private val uiState: State<MainUiState>,
    private val paymentPendingProduct: MutableState<Product?>,
    private val selectedProductId: MutableState<Long?>,
    private val selectedProductNonce: MutableState<Int>
) {
    /**
     * As an operator invoke, an instance is called like a composable function, for example
     * KeypadPanelContent(...)().
     */
    @Composable
    operator fun invoke() {
        // Three rows of three digits. The fourth row of dismiss, zero and submit is built
        // separately below.
        val keypadRows =
            listOf(listOf("1", "2", "3"), listOf("4", "5", "6"), listOf("7", "8", "9"))
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(19.dp),
            verticalArrangement = Arrangement.spacedBy(13.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    "Enter Slot (1-60)",
                    color = Color.White,
                    fontSize = 26.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = poppins
                )
                // Reading keypadCountdown.value here redraws the header whenever the counter
                // changes, so the seconds shown follow the shared state.
                Text(
                    "${keypadCountdown.value}s",
                    color = Color.White,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = poppins
                )
                // Gets only the input and error holders, so Clear cannot touch the countdown or
                // dialog state.
                TextButton(
                    onClick = MainScreenClearKeypad(keypadInput, keypadError),
                    content = { Text("Clear", color = Color.White, fontSize = 22.sp, fontFamily = poppins) }
                )
            }
            // The field is read-only and its change callback is MainScreenIgnoreText, so its text
            // changes only through keypadInput, which the keypad buttons write.
            OutlinedTextField(
                value = keypadInput.value,
                onValueChange = MainScreenIgnoreText,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(80.dp),
                readOnly = true,
                textStyle = TextStyle(
                    color = Color.White,
                    fontSize = 28.sp,
                    fontFamily = poppins,
                    textAlign = TextAlign.Start
                ),
                singleLine = true,
                colors = TextFieldDefaults.outlinedTextFieldColors(
                    textColor = Color.White,
                    cursorColor = Color.White,
                    focusedBorderColor = Color.White,
                    unfocusedBorderColor = Color.LightGray,
                    focusedLabelColor = Color.White,
                    unfocusedLabelColor = Color.LightGray
                )
            )
            // This line exists only while keypadError is non-null, and onDigitPressed sets it to
            // null after a valid digit, which removes the message on the next press.
            keypadError.value?.let {
                Text(
                    it,
                    color = Color(0xFFFFB4B4),
                    fontSize = 26.sp,
                    fontFamily = poppins
                )
            }
            // Built once per composition and reused by all twelve keypad buttons, so every button
            // shares one look.
            val keypadButtonColors = ButtonDefaults.buttonColors(
                backgroundColor = Color.Transparent,
                contentColor = Color.White
            )
            val keypadButtonShape = RoundedCornerShape(10.dp)
            // Built in the outer column scope and shared by every keypad button.
            val keypadButtonModifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .border(2.dp, Color(0xFFE0E0E0), keypadButtonShape)
            // weight(1f) lets the button grid take the height left after the header, the field and
            // any error line.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // Together with the bottom row there are four rows of 140.dp, separated by 16.dp
                // gaps, for a total of 4 × 140 + 3 × 16 = 608.dp.
                keypadRows.forEach { row ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(140.dp),
                        horizontalArrangement = Arrangement.spacedBy(16.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Each digit button gets its own action holding that digit and the
                        // countdown, input and error holders.
                        row.forEach { digit ->
                            Button(
                                onClick = MainScreenDigitPress(digit, keypadCountdown, keypadInput, keypadError),
                                modifier = keypadButtonModifier,
                                elevation = ButtonDefaults.elevation(defaultElevation = 0.dp),
                                shape = keypadButtonShape,
                                colors = keypadButtonColors,
                                content = { with(MainScreenDigitLabel(digit)) { DigitLabel() } }
                            )
                        }
                    }
                }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(140.dp),
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Close gets only showKeypadDialog and no input state.
                    Button(
                        onClick = MainScreenCloseKeypad(showKeypadDialog),
                        modifier = keypadButtonModifier,
                        elevation = ButtonDefaults.elevation(defaultElevation = 0.dp),
                        shape = keypadButtonShape,
                        colors = keypadButtonColors,
                        content = { with(MainScreenDigitLabel("Close")) { DigitLabel() } }
                    )
                    // Zero uses its own action class but receives the same three holders as the
                    // other digit buttons.
                    Button(
                        onClick = KeypadDigitZeroAction(keypadCountdown, keypadInput, keypadError),
                        modifier = keypadButtonModifier,
                        elevation = ButtonDefaults.elevation(defaultElevation = 0.dp),
                        shape = keypadButtonShape,
                        colors = keypadButtonColors,
                        content = { with(MainScreenDigitLabel("0")) { DigitLabel() } }
                    )
                    // OK is the only action given all twelve holders, including uiState and the
                    // product selection state.
                    Button(
                        onClick = 
                            KeypadConfirmAction(
                                keypadCountdown,
                                keypadInput,
                                keypadError,
                                allSlotsDisabled,
                                comingSoonActive,
                                comingSoonMessage,
                                globalSlotDisableReason,
                                uiState,
                                paymentPendingProduct,
                                showKeypadDialog,
                                selectedProductId,
                                selectedProductNonce
                            ),
                        modifier = keypadButtonModifier,
                        elevation = ButtonDefaults.elevation(defaultElevation = 0.dp),
                        shape = keypadButtonShape,
                        colors = keypadButtonColors,
                        content = { with(MainScreenDigitLabel("OK")) { DigitLabel() } }
                    )
                }
            }
        }
    }

    /**
     * These helpers take the state holders as parameters, so they work without a panel instance.
     */
    companion object {
        // Keeps at most two digits and clears the input when the slot exceeds 60.
        internal fun onDigitPressed(
            keypadCountdown: MutableState<Int>,
            keypadInput: MutableState<String>,
            keypadError: MutableState<String?>,
            digit: String
        ) {
            // The timer restarts before any check, so a press that is rejected as over 60 still
            // restarts the countdown.
            resetKeypadTimer(keypadCountdown)
            // take(2) drops any third digit. For example, "12" plus "3" gives "123", which is cut
            // back to "12" and kept with no error.
            val updatedInput = (keypadInput.value + digit).take(2)
            // The result is null only when the combined text is not a number. In that case the
            // range check is skipped and the text is stored as it is.
            val numeric = updatedInput.toIntOrNull()
            // The only bound checked here is the upper one. "6" plus "1" gives 61, which is
            // rejected. "5" plus "9" gives 59, which is kept. "0" gives 0, which passes.
            if (numeric != null && numeric > 60) {
                // A rejected entry clears the whole input instead of keeping the first digit, so
                // the next press starts over from an empty field.
                keypadInput.value = ""
                keypadError.value = "Invalid slot"
                return
            }
            // Storing the text and clearing the error happen together, so a valid entry never
            // shows a leftover message.
            keypadInput.value = updatedInput
            keypadError.value = null
        }

        /**
         * Only sets the value. Nothing here counts down, so whatever decreases keypadCountdown
         * lives outside this class.
         */
        internal fun resetKeypadTimer(keypadCountdown: MutableState<Int>) {
            // The countdown shown in the header as "60s" restarts from this value. Other actions
            // such as zero and submit are given the same counter.
            keypadCountdown.value = 60
        }
    }
}
