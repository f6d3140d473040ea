package io.github.jalvator.dtc

import androidx.compose.runtime.MutableState

/**
 * Callable wrapper that passes the held route to SettingsPageActions.openTopMenu on every call.
 */
internal class OpenTopMenuAction(private val route: MutableState<String>) : () -> Unit {
    override fun invoke() {
        SettingsPageActions.openTopMenu(route)
    }
}
