package io.github.jalvator.dtc

import androidx.compose.runtime.Composer

/**
 * Replays a row call with its captured arguments plus the caller's composer and flags.
 */
class SettingsActivityLambda0(
    val activity: SettingsActivity,
    val colorValue: Long,
    val enabled: Boolean,
    val palette: SettingsActivity.Palette,
    val index: Int
) : (Composer, Int) -> Unit {

    override fun invoke(composer: Composer, flags: Int) {
        activity.rowContent(colorValue, enabled, palette, index, composer, flags)
    }
}
