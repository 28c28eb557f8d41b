package com.ixvivo

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Full screen loading overlay.
 */
@Composable
internal fun FullScreenLoadingOverlay(message: String) {
    // The scrim is clickable with a no-op handler and no ripple, so taps are swallowed instead of
    // reaching the screen underneath while loading.
    androidx.compose.foundation.layout.Box(
        modifier = androidx.compose.ui.Modifier
            .fillMaxSize()
            .background(Color(0x88000000))
            .clickable(
                indication = null,
                interactionSource = androidx.compose.foundation.interaction.MutableInteractionSource()
            ) { },
        contentAlignment = androidx.compose.ui.Alignment.Center
    ) {
        // Background is applied before clip, so the surface colour is drawn square and the 16dp
        // rounding does not trim it; swapping the order would round the card.
        androidx.compose.foundation.layout.Column(
            modifier = androidx.compose.ui.Modifier
                .background(com.ixvivo.config.AppColors.Surface)
                .clip(androidx.compose.foundation.shape.RoundedCornerShape(16.dp))
                .padding(horizontal = 24.dp, vertical = 24.dp),
            verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(16.dp),
            horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally
        ) {
            PremiumSpinner(delayMultiplier = 3, size = 64.dp)
            androidx.compose.material.Text(
                text = message,
                color = com.ixvivo.config.AppColors.TextPrimary,
                style = com.ixvivo.config.AppTypography.bodyLarge
            )
        }
    }
}
