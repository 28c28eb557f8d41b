/*
 * Renders a stateless debug-unlock form in which the caller owns the password text and the error
 * message and learns of every action through callbacks. Edits go to onPasswordChange, Cancel goes
 * to onDismiss and Unlock goes to onUnlock. Content stacks a title, a masked field, an optional
 * error line and a row of two buttons in one padded column. Nothing is remembered here, so typed
 * characters appear only after the caller recomposes this content with the updated password.
 */
package com.ixvivo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.OutlinedButton
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixvivo.config.AppColors

/**
 * Content layer for debug unlock dialog.
 */
internal class DebugUnlockDialogContent(
    private val password: String,
    private val onPasswordChange: (String) -> Unit,
    private val error: String?,
    private val onDismiss: () -> Unit,
    private val onUnlock: () -> Unit,
) {
    @Composable
    fun Content() {
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "Enter debug password",
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = poppins
            )
            // The field is controlled: its value always comes from the constructor, so a caller
            // that ignores onPasswordChange leaves the field unchanged. Each character is drawn as
            // '*'. KeyboardType.Number only asks for a numeric keyboard and does not filter what
            // reaches onPasswordChange.
            OutlinedTextField(
                value = password,
                onValueChange = onPasswordChange,
                modifier = Modifier.fillMaxWidth(),
                label = {
                    Text(
                        text = "Password",
                        fontFamily = poppins
                    )
                },
                visualTransformation = PasswordVisualTransformation('*'),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Number
                ),
                singleLine = true,
            )
            // A null, empty or whitespace-only error shows no line, so the column does not leave
            // an extra 12dp gap.
            if (error != null && error.isNotBlank()) {
                Text(
                    text = error,
                    color = Color(0xFFE53935),
                    fontSize = 14.sp,
                    fontFamily = poppins
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Both buttons use weight(1f), so they split the row width equally after the 10dp
                // spacing.
                OutlinedButton(
                    onClick = onDismiss,
                    modifier = Modifier.weight(1f)
                ) {
                    Text(
                        "Cancel",
                        fontFamily = poppins
                    )
                }
                // The entered password is not checked here, so any check must happen in the
                // onUnlock handler.
                Button(
                    onClick = onUnlock,
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(backgroundColor = AppColors.slotBlue)
                ) {
                    Text(
                        "Unlock",
                        fontFamily = poppins
                    )
                }
            }
        }
    }
}
