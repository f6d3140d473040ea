package io.github.jalvator.dtc

import androidx.compose.runtime.Composer

/**
 * Captures a switch row's arguments, including onChange, and forwards them unchanged with the
 * composer and flags.
 */
class SettingsActivityLambda1(
    val activity: SettingsActivity,
    val label: String,
    val checked: Boolean,
    val enabled: Boolean,
    val palette: SettingsActivity.Palette,
    val onChange: (Boolean) -> Unit,
    val index: Int
) : (Composer, Int) -> Unit {

    override fun invoke(composer: Composer, flags: Int) {
        activity.switchRowContent(label, checked, enabled, palette, onChange, index, composer, flags)
    }
}
