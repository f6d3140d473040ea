package io.github.jalvator.dtc

import androidx.compose.runtime.MutableState

/**
 * Callable wrapper that passes the held state to SettingsPageActions.openBottomMenu on every call.
 */
internal class OpenBottomMenuAction(private val state: MutableState<String>) : () -> Unit {
    override fun invoke() {
        SettingsPageActions.openBottomMenu(state)
    }
}
