package io.github.jalvator.dtc

/**
 * Captures no state, so one instance can serve every call to onSettingsPageAction.
 */
internal class SettingsPageAction0 : () -> Unit {
    override fun invoke() {
        onSettingsPageAction()
    }
}
