package com.ixvivo.config

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// ======================================
//  Dynamic UI theme values at runtime
// ======================================
object AppColors {

    // ======================================
    // Colour Configuration
    // ======================================
    var slotBlue by mutableStateOf(Color(0xFF6FA8DC))          // #6FA8DC
    /**
     * Each colour is Compose state, so assigning one recomposes every reader. These defaults must
     * stay in step with resetToDefaults.
     */
    var disabledGray by mutableStateOf(Color(0xFFE0E0E0))      // #E0E0E0
    var inactiveDot by mutableStateOf(Color(0xFFB0BEC5))       // #B0BEC5
    var softBlue by mutableStateOf(Color(0xFFD6EAF8))          // #D6EAF8
    var outOfStockGray by mutableStateOf(Color(0xFFBDBDBD))    // #BDBDBD
    var outOfOrderRed by mutableStateOf(Color(0xFFD32F2F))     // #D32F2F
    /**
     * Goes through colorFromHex with the same literal as fallback, so an unparsable hex still
     * yields F0F0F0.
     */
    var mainBackground by mutableStateOf(colorFromHex("F0F0F0", Color(0xFFF0F0F0))) // #F0F0F0 – App background

    // Fixed (not themed) colours of the loading card.
    val Surface = Color.White
    val TextPrimary = Color(0xFF212121)

    /** Reset all dynamic colours to their default values. */
    fun resetToDefaults() {
        // Mirrors the initializers above; a default changed in one place must change in both.
        slotBlue         = Color(0xFF6FA8DC)
        disabledGray     = Color(0xFFE0E0E0)
        inactiveDot      = Color(0xFFB0BEC5)
        softBlue         = Color(0xFFD6EAF8)
        outOfStockGray   = Color(0xFFBDBDBD)
        outOfOrderRed    = Color(0xFFD32F2F)
        mainBackground   = colorFromHex("F0F0F0", Color(0xFFF0F0F0))
    }

    /** Safely parse "RRGGBB" (with or without #). Falls back to defaultColor on any error. */
    private fun colorFromHex(hex: String, defaultColor: Color): Color {
        return try {
            // One leading '#' is stripped and one re-added, so "#F0F0F0" and " F0F0F0 " both
            // become "#F0F0F0".
            val clean = hex.trim().removePrefix("#")
            Color(android.graphics.Color.parseColor("#$clean"))
        } catch (_: Exception) {
            defaultColor
        }
    }
}

/** Text styles shared by the Compose screens. */
object AppTypography {
    val bodyLarge = TextStyle(fontSize = 18.sp, fontWeight = FontWeight.Medium)
}
