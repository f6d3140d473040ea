package io.github.jalvator.dtc

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Puts the saved opacity back into the draft while the slider isn't being dragged. */
internal suspend fun CoroutineScope.resetOpacityDraft(
    saved: Int,
    dragging: MutableState<Boolean>,
    draft: MutableFloatState,
) {
    // Skipped mid-drag so the saved value never overwrites the position the user is dragging.
    if (!dragging.value) {
        draft.floatValue = saved.toFloat()
    }
}
