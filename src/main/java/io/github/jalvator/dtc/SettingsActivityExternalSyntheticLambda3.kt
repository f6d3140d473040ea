package io.github.jalvator.dtc

import androidx.compose.runtime.Composer

/**
 * The two captured Int values, `f$1` and `f$5`, share a type, so the compiler cannot catch them
 * being swapped.
 */
class SettingsActivityExternalSyntheticLambda3(settingsActivity: SettingsActivity, i: Int, str: String, palette: SettingsActivity.Palette, function0: Function0<*>, i2: Int) : Function2<Any?, Any?, Any?> {
    @JvmField val `f$0`: SettingsActivity = settingsActivity
    @JvmField val `f$1`: Int = i
    @JvmField val `f$2`: String = str
    @JvmField val `f$3`: SettingsActivity.Palette = palette
    @JvmField val `f$4`: Function0<*> = function0
    @JvmField val `f$5`: Int = i2

    override fun invoke(obj: Any?, obj2: Any?): Any? {
        return SettingsActivity.`$r8$lambda$aODL6EH3mD4mzSGRRMOuiJM9G8M`(this.`f$0`, this.`f$1`, this.`f$2`, this.`f$3`, this.`f$4`, this.`f$5`, obj as Composer, obj2 as Int)
    }
}
