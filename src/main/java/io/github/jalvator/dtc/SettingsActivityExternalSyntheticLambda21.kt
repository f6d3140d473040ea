package io.github.jalvator.dtc

import androidx.compose.runtime.Composer

/**
 * Captures the activity, a palette and an Int; each call passes these first, then its Composer and
 * Int.
 */
class SettingsActivityExternalSyntheticLambda21(settingsActivity: SettingsActivity, palette: SettingsActivity.Palette, i: Int) : Function2<Any?, Any?, Any?> {
    @JvmField val `f$0`: SettingsActivity = settingsActivity
    @JvmField val `f$1`: SettingsActivity.Palette = palette
    @JvmField val `f$2`: Int = i

    override fun invoke(obj: Any?, obj2: Any?): Any? {
        return SettingsActivity.`$r8$lambda$HaNdykhfSRcYMMTBuzDEtAqB9F0`(this.`f$0`, this.`f$1`, this.`f$2`, obj as Composer, obj2 as Int)
    }
}
