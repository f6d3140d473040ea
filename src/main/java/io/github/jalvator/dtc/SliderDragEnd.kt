/*
 * The slider's release callback. It forwards to SettingsActivity.onSliderDragEnd, which clears the
 * drag flag and saves the rounded draft only when it differs from the stored value.
 */
package io.github.jalvator.dtc

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

/**
 * Takes no call-time argument: the stored value, save, key and both states are fixed at construction
 * and forwarded in this order.
 */
class SliderDragEnd(
    @JvmField val saved: Int,
    @JvmField val save: (String, Any, (Boolean) -> Unit) -> Unit,
    @JvmField val key: String,
    @JvmField val dragging: MutableState<Boolean>,
    @JvmField val draft: MutableFloatState,
) : () -> Unit {
    override fun invoke() {
        SettingsActivity.onSliderDragEnd(saved, save, key, dragging, draft)
    }
}
