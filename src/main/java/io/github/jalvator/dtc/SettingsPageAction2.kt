package io.github.jalvator.dtc

internal class SettingsPageAction2(
    private val reportStatusLabel: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Forwards reportStatusLabel unchanged, leaving when and whether it runs to
        // onSettingsPageCallback.
        onSettingsPageCallback(reportStatusLabel)
    }
}
