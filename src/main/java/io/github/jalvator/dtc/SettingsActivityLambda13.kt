package io.github.jalvator.dtc

/**
 * Holds no activity instance; the Boolean and onResult go to SettingsActivity.handleToggle.
 */
class SettingsActivityLambda13(
    val onResult: () -> Unit
) : (Boolean) -> Unit {

    override fun invoke(value: Boolean) {
        SettingsActivity.handleToggle(onResult, value)
    }
}
