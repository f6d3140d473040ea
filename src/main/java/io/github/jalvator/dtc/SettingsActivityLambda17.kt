package io.github.jalvator.dtc

import androidx.compose.runtime.MutableFloatState

/**
 * Boolean listener that passes its index and float state to SettingsActivity.onSwitchChanged.
 */
class SettingsActivityLambda17(
    val index: Int,
    val state: MutableFloatState
) : (Boolean) -> Unit {

    override fun invoke(value: Boolean) {
        SettingsActivity.onSwitchChanged(index, state, value)
    }
}
