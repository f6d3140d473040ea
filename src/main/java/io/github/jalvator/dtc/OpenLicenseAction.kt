package io.github.jalvator.dtc

import androidx.compose.runtime.MutableState

internal class OpenLicenseAction(
    private val state: MutableState<String>,
) : () -> Unit {
    /**
     * Receives the holder rather than a value captured at construction.
     */
    override fun invoke() = SettingsRoutes.openLicense(state)
}
