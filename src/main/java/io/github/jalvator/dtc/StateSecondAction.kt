package io.github.jalvator.dtc

import androidx.compose.runtime.MutableState

/**
 * Callable wrapper that passes the held state to SettingsPageActions.onSecondAction on every call.
 */
internal class StateSecondAction(private val state: MutableState<*>) : () -> Unit {
    override fun invoke() {
        SettingsPageActions.onSecondAction(state)
    }
}
