package io.github.jalvator.dtc

import androidx.compose.runtime.Composer

/**
 * `f$2` and `f$3` are both Int, and `f$4` and `f$5` both Boolean, so swapping either pair still
 * compiles but changes what is forwarded.
 */
class SettingsActivityExternalSyntheticLambda24(settingsActivity: SettingsActivity, str: String, i: Int, i2: Int, z: Boolean, z2: Boolean, palette: SettingsActivity.Palette, function3: Function3<*, *, *, *>, i3: Int) : Function2<Any?, Any?, Any?> {
    @JvmField val `f$0`: SettingsActivity = settingsActivity
    @JvmField val `f$1`: String = str
    @JvmField val `f$2`: Int = i
    @JvmField val `f$3`: Int = i2
    @JvmField val `f$4`: Boolean = z
    @JvmField val `f$5`: Boolean = z2
    @JvmField val `f$6`: SettingsActivity.Palette = palette
    @JvmField val `f$7`: Function3<*, *, *, *> = function3
    @JvmField val `f$8`: Int = i3

    override fun invoke(obj: Any?, obj2: Any?): Any? {
        return SettingsActivity.`$r8$lambda$ytSVbbP4SePUwANV_tNdqwkNcwI`(this.`f$0`, this.`f$1`, this.`f$2`, this.`f$3`, this.`f$4`, this.`f$5`, this.`f$6`, this.`f$7`, this.`f$8`, obj as Composer, obj2 as Int)
    }
}
