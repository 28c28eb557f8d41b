/*
 * Lays out the body of a help dialog: an apology message, then the support phone and email read
 * from AppConfig, then a row with a seconds countdown and a Close button. This class only reads
 * the countdown from helpCountdown, and its owner changes it. Because it is Compose state, each
 * change redraws the text. Close only calls onDismiss, so hiding the dialog is up to the caller.
 */
package com.ixvivo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixvivo.config.AppConfig

internal class HelpDialogContent(
    private val onDismiss: () -> Unit,
    private val helpCountdown: MutableState<Int>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Body lines share 22sp dark gray centred text in poppins. The countdown below is
            // smaller and lighter, at 18sp gray.
            Text(
                text = "So sorry that you're having issues, please give us a call and we'll happily assist you, we can remotely control the machine to support pushing out jammed packs, or various issues that you may experience!",
                color = Color.DarkGray,
                fontSize = 22.sp,
                fontFamily = poppins,
                textAlign = TextAlign.Center
            )
            // Both values are read again on every recomposition instead of being kept.
            val support = AppConfig.getSupportNumber()
            val email = AppConfig.getSupportEmail()
            Text(
                text = "Support: $support",
                color = Color.DarkGray,
                fontSize = 22.sp,
                fontFamily = poppins,
                textAlign = TextAlign.Center
            )
            Text(
                text = "Email: $email",
                color = Color.DarkGray,
                fontSize = 22.sp,
                fontFamily = poppins,
                textAlign = TextAlign.Center
            )
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                // weight(1f) gives the countdown all the width the button leaves, which keeps
                // Close pinned to the right edge.
                Text(
                    text = "${helpCountdown.value}s",
                    color = Color.Gray,
                    fontSize = 18.sp,
                    fontFamily = poppins,
                    modifier = Modifier
                        .align(Alignment.CenterVertically)
                        .weight(1f)
                )
                TextButton(onClick = { onDismiss() }) { Text("Close", fontFamily = poppins) }
            }
        }
    }
}
