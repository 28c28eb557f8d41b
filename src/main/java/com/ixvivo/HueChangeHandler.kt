/*
 * Hue-change callback that recolors the selected theme entry from the three shared hue, saturation
 * and value states.
 */
package com.ixvivo

import androidx.compose.runtime.MutableState

internal class HueChangeHandler(
    private val selectedTheme: ThemeColorEntry,
    private val hue: MutableState<Float>,
    private val saturation: MutableState<Float>,
    private val value: MutableState<Float>
) : (Float) -> Unit {
    override fun invoke(newHue: Float) {
        // The new hue is stored first, so the color built next reads it rather than the old value.
        hue.value = newHue
        selectedTheme.set(hsvToColor(hue.value, saturation.value, value.value))
    }
}
