package io.github.jalvator.dtc

import androidx.compose.runtime.Composer

/**
 * The captured changed value and the invoke-time flags are separate ints; both are passed on.
 */
class SettingsActivityLambda10(
    val activity: SettingsActivity,
    val title: String,
    val palette: SettingsActivity.Palette,
    val changed: Int
) : (Composer, Int) -> Unit {

    override fun invoke(composer: Composer, flags: Int) {
        activity.sectionContent(title, palette, changed, composer, flags)
    }
}
