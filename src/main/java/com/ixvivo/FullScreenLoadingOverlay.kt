/*
 * Shows a blocking loading state: a translucent dark scrim fills the available space, and a
 * centred surface card on top holds a spinner above the given message. The caller decides when to
 * show it by placing it in or removing it from composition.
 */
package com.ixvivo

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.ixvivo.config.AppColors
import com.ixvivo.config.AppTypography

/**
 * Full screen loading overlay.
 */
@Composable
internal fun FullScreenLoadingOverlay(message: String) {
    // The clickable modifier has an empty handler and no indication, so it consumes taps without
    // visible feedback and keeps them from reaching the content underneath while loading is shown.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0x88000000))
            .clickable(
                indication = null,
                interactionSource = MutableInteractionSource()
            ) { },
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier
                .background(AppColors.Surface)
                .clip(RoundedCornerShape(16.dp))
                .padding(horizontal = 24.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            PremiumSpinner(delayMultiplier = 3, size = 64.dp)
            // The message is drawn without a line limit, so longer text wraps inside the card
            // instead of being cut off.
            Text(
                text = message,
                color = AppColors.TextPrimary,
                style = AppTypography.bodyLarge
            )
        }
    }
}
