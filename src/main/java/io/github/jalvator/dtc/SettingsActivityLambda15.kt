package io.github.jalvator.dtc

import androidx.compose.runtime.Composer

/**
 * onClick is only forwarded to actionContent; invoking this class never triggers the click itself.
 */
class SettingsActivityLambda15(
    val activity: SettingsActivity,
    val label: String,
    val palette: SettingsActivity.Palette,
    val onClick: () -> Unit,
    val changed: Int
) : (Composer, Int) -> Unit {

    override fun invoke(composer: Composer, flags: Int) {
        activity.actionContent(label, palette, onClick, changed, composer, flags)
    }
}
