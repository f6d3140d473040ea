/*
 * A (Float) -> Unit that hands each slider move to SettingsActivity.onSliderDrag, which raises the
 * drag flag and moves the draft.
 */
package io.github.jalvator.dtc

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

/**
 * Holds references to the two state objects, not snapshots of their values.
 */
class SliderDrag(
    @JvmField val dragging: MutableState<Boolean>,
    @JvmField val draft: MutableFloatState,
) : (Float) -> Unit {
    override fun invoke(value: Float) {
        SettingsActivity.onSliderDrag(dragging, draft, value)
    }
}
