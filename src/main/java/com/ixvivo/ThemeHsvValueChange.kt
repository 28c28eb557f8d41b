/*
 * Stores a new HSV brightness value in its state first. It then rebuilds a color from that value
 * and the current hue and saturation states, and passes the color to the selected theme entry.
 */
package com.ixvivo

import androidx.compose.runtime.MutableState

internal class ThemeHsvValueChange(
    private val selectedTheme: ThemeColorEntry,
    private val value: MutableState<Float>,
    private val hue: MutableState<Float>,
    private val saturation: MutableState<Float>
) : (Float) -> Unit {
    override fun invoke(newValue: Float) {
        value.value = newValue
        // The value state is read after the assignment above, so the new brightness is what goes
        // into the color.
        selectedTheme.set(hsvToColor(hue.value, saturation.value, value.value))
    }
}
