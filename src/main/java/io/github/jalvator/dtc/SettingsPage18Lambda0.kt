package io.github.jalvator.dtc

import androidx.compose.runtime.MutableState

internal class SettingsPage18Lambda0(
    private val state: MutableState<*>,
) : () -> Any {
    /**
     * Passes the holder, not its value, so calls see the current state.
     */
    override fun invoke(): Any = SettingsPage18.primaryStateAction(state)
}
