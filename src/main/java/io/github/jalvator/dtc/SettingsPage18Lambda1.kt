package io.github.jalvator.dtc

import androidx.compose.runtime.MutableState

internal class SettingsPage18Lambda1(
    private val state: MutableState<*>,
) : () -> Any {
    /**
     * Receives the holder rather than a value captured at construction.
     */
    override fun invoke(): Any = SettingsPage18.secondaryStateAction(state)
}
