package io.github.jalvator.dtc

import androidx.compose.runtime.MutableState

/**
 * Callable wrapper that passes the held state to SettingsPageActions.openTopMenu on every call.
 */
internal class OpenTopMenuAction(private val state: MutableState<String>) : () -> Unit {
    override fun invoke() {
        SettingsPageActions.openTopMenu(state)
    }
}
