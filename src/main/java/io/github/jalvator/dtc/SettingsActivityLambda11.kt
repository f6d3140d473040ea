package io.github.jalvator.dtc

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer

/**
 * Wraps a card call; content is a ColumnScope lambda that cardContent receives unchanged, never
 * invoked here.
 */
class SettingsActivityLambda11(
    val activity: SettingsActivity,
    val enabled: Boolean,
    val count: Int,
    val checked: Boolean,
    val palette: SettingsActivity.Palette,
    val content: (ColumnScope, Composer, Int) -> Unit,
    val changed: Int
) : (Composer, Int) -> Unit {

    override fun invoke(composer: Composer, flags: Int) {
        activity.cardContent(enabled, count, checked, palette, content, changed, composer, flags)
    }
}
