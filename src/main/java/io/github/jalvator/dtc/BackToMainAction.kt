/*
 * Packages a string state as a no-argument callback that passes it to SettingsRoutes.backToMain on
 * each call.
 */
package io.github.jalvator.dtc

import androidx.compose.runtime.MutableState

internal class BackToMainAction(
    private val state: MutableState<String>,
) : () -> Unit {
    override fun invoke() = SettingsRoutes.backToMain(state)
}
