package io.github.jalvator.dtc

import androidx.compose.runtime.Composer

/**
 * Keeps eight values fixed at construction; the Composer and Int given at call time follow them,
 * so the order must match the target's parameters.
 */
class SettingsActivityExternalSyntheticLambda20(settingsActivity: SettingsActivity, str: String, settingsSnapshot: SettingsSnapshot, z: Boolean, palette: SettingsActivity.Palette, function3: Function3<*, *, *, *>, function0: Function0<*>, i: Int) : Function2<Any?, Any?, Any?> {
    @JvmField val `f$0`: SettingsActivity = settingsActivity
    @JvmField val `f$1`: String = str
    @JvmField val `f$2`: SettingsSnapshot = settingsSnapshot
    @JvmField val `f$3`: Boolean = z
    @JvmField val `f$4`: SettingsActivity.Palette = palette
    @JvmField val `f$5`: Function3<*, *, *, *> = function3
    @JvmField val `f$6`: Function0<*> = function0
    @JvmField val `f$7`: Int = i

    override fun invoke(obj: Any?, obj2: Any?): Any? {
        // Both casts throw on a null or wrongly typed argument.
        return SettingsActivity.`$r8$lambda$pKL3oKr9CuEaCNHpSGhOdkJTw3s`(this.`f$0`, this.`f$1`, this.`f$2`, this.`f$3`, this.`f$4`, this.`f$5`, this.`f$6`, this.`f$7`, obj as Composer, obj2 as Int)
    }
}
