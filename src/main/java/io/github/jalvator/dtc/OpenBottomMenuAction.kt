package io.github.jalvator.dtc

import androidx.compose.runtime.MutableState

/**
 * Callable wrapper that passes the held route to SettingsPageActions.openBottomMenu on every call.
 */
internal class OpenBottomMenuAction(private val route: MutableState<String>) : () -> Unit {
    override fun invoke() {
        SettingsPageActions.openBottomMenu(route)
    }
}
