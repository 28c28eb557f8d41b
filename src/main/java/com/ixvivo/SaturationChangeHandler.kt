/*
 * Saturation-change callback that recolors the selected theme entry from the three shared hue,
 * saturation and value states.
 */
package com.ixvivo

import androidx.compose.runtime.MutableState

internal class SaturationChangeHandler(
    private val selectedTheme: ThemeColorEntry,
    private val saturation: MutableState<Float>,
    private val hue: MutableState<Float>,
    private val value: MutableState<Float>
) : (Float) -> Unit {
    override fun invoke(newSaturation: Float) {
        // The new saturation is stored first, so the color built next reads it rather than the old
        // value.
        saturation.value = newSaturation
        selectedTheme.set(hsvToColor(hue.value, saturation.value, value.value))
    }
}
