package io.github.jalvator.dtc

import androidx.compose.runtime.MutableState

/**
 * Callable wrapper that passes the held state to SettingsPageActions.onFirstAction on every call.
 */
internal class StateFirstAction(private val state: MutableState<*>) : () -> Unit {
    override fun invoke() {
        SettingsPageActions.onFirstAction(state)
    }
}
