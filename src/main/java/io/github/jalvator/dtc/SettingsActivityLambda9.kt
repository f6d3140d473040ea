package io.github.jalvator.dtc

import androidx.compose.runtime.Composer

/** Forwards the captured arguments, the composer and the changed flags to SettingsActivity. */
class SettingsActivityLambda9(
    private val activity: SettingsActivity,
    private val index: Int,
    private val palette: SettingsActivity.Palette,
    private val changed: Int
) : Function2<Any?, Any?, Any?> {
    override fun invoke(p1: Any?, p2: Any?): Any? {
        // The captured changed value travels separately from p2; a non-Composer p1 or non-Int p2
        // throws.
        return SettingsActivity.recomposePaletteEntry(
            activity, index,
            palette, changed, p1 as Composer, p2 as Int
        )
    }
}
