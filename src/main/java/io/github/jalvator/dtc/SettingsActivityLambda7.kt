package io.github.jalvator.dtc

import androidx.compose.runtime.Composer

/** Forwards the captured arguments, the composer and the changed flags to SettingsActivity. */
class SettingsActivityLambda7(
    private val activity: SettingsActivity,
    private val text: String,
    private val index: Int,
    private val size: Int,
    private val enabled: Boolean,
    private val palette: SettingsActivity.Palette,
    private val content: Function3<*, *, *, *>,
    private val flags: Int
) : Function2<Any?, Any?, Any?> {
    /**
     * p1 must be a Composer and p2 an Int; any other type throws ClassCastException before
     * SettingsActivity is reached.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        return SettingsActivity.recomposeContentSection(
            activity, text, index, size, enabled, palette, content, flags, p1 as Composer, p2 as Int
        )
    }
}
