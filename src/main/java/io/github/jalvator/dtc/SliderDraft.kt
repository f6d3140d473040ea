/*
 * Wraps SettingsActivity.sliderDraft so OpacitySlider can remember a float draft seeded from the
 * stored Int.
 */
package io.github.jalvator.dtc

import androidx.compose.runtime.MutableFloatState

/**
 * Each call makes a new draft from the same Int given at construction.
 */
class SliderDraft(@JvmField val value: Int) : () -> MutableFloatState {
    override fun invoke(): MutableFloatState {
        return SettingsActivity.sliderDraft(value)
    }
}
