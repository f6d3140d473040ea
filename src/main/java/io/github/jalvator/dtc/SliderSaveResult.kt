/*
 * Receives a slider save's outcome. On false, onSliderSaved sets the draft back to the stored
 * value; on true the draft stays.
 */
package io.github.jalvator.dtc

import androidx.compose.runtime.MutableFloatState

/**
 * Boolean listener that passes the stored value and the draft to SettingsActivity.onSliderSaved.
 */
class SliderSaveResult(
    val saved: Int,
    val draft: MutableFloatState
) : (Boolean) -> Unit {

    override fun invoke(ok: Boolean) {
        SettingsActivity.onSliderSaved(saved, draft, ok)
    }
}
