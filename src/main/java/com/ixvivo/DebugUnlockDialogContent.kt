package com.ixvivo

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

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
    /**
     * Stateless: the caller owns the password and error text and must feed each change back
     * through onPasswordChange, or typed digits never appear.
     */
    @androidx.compose.runtime.Composable
    fun Content() {
        androidx.compose.foundation.layout.Column(
            modifier = androidx.compose.ui.Modifier.padding(20.dp),
            verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(12.dp),
            horizontalAlignment = androidx.compose.ui.Alignment.Start
        ) {
            androidx.compose.material.Text(
                text = "Enter debug password",
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = poppins
            )
            // Input is masked with '*' and asks for a numeric keyboard; the keyboard type only
            // suggests digits, so other characters can still arrive in onPasswordChange.
            androidx.compose.material.OutlinedTextField(
                value = password,
                onValueChange = onPasswordChange,
                modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
                label = {
                    androidx.compose.material.Text(
                        text = "Password",
                        fontFamily = poppins
                    )
                },
                visualTransformation = androidx.compose.ui.text.input.PasswordVisualTransformation('*'),
                keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(
                    keyboardType = androidx.compose.ui.text.input.KeyboardType.Number
                ),
                singleLine = true,
            )
            // Null, empty and whitespace-only errors all hide the message row, so the caller can
            // clear an error by passing either null or "".
            if (error != null && error.isNotBlank()) {
                androidx.compose.material.Text(
                    text = error,
                    color = androidx.compose.ui.graphics.Color(0xFFE53935),
                    fontSize = 14.sp,
                    fontFamily = poppins
                )
            }
            // Both buttons take weight(1f), so they split the row width equally, minus the 10dp
            // gap, whatever their label length.
            androidx.compose.foundation.layout.Row(
                modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
                horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(10.dp),
                verticalAlignment = androidx.compose.ui.Alignment.Top
            ) {
                androidx.compose.material.OutlinedButton(
                    onClick = onDismiss,
                    modifier = androidx.compose.ui.Modifier.weight(1f)
                ) {
                    androidx.compose.material.Text(
                        "Cancel",
                        fontFamily = poppins
                    )
                }
                // Unlock does not check the password here; deciding whether it is right is left
                // entirely to onUnlock.
                androidx.compose.material.Button(
                    onClick = onUnlock,
                    modifier = androidx.compose.ui.Modifier.weight(1f),
                    colors = androidx.compose.material.ButtonDefaults.buttonColors(backgroundColor = com.ixvivo.config.AppColors.slotBlue)
                ) {
                    androidx.compose.material.Text(
                        "Unlock",
                        fontFamily = poppins
                    )
                }
            }
        }
    }
}
