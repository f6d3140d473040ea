package io.github.jalvator.dtc

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer

/**
 * Group wrapper: content is handed to groupContent as-is; this class never calls it itself.
 */
class SettingsActivityLambda14(
    val activity: SettingsActivity,
    val palette: SettingsActivity.Palette,
    val content: (ColumnScope, Composer, Int) -> Unit,
    val changed: Int
) : (Composer, Int) -> Unit {

    override fun invoke(composer: Composer, flags: Int) {
        activity.groupContent(palette, content, changed, composer, flags)
    }
}
