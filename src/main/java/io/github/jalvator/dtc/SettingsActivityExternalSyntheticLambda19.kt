package io.github.jalvator.dtc

/**
 * Passes its four constructor values, in field order, to SettingsActivity each time it is invoked.
 */
class SettingsActivityExternalSyntheticLambda19(function3: Function3<*, *, *, *>, str: String, set: Set<*>, function0: Function0<*>) : Function0<Any?> {
    @JvmField val `f$0`: Function3<*, *, *, *> = function3
    @JvmField val `f$1`: String = str
    @JvmField val `f$2`: Set<*> = set
    @JvmField val `f$3`: Function0<*> = function0

    override fun invoke(): Any? {
        return SettingsActivity.`$r8$lambda$006ZwiJPq7Kz0PL2vglRGoa5NtA`(this.`f$0`, this.`f$1`, this.`f$2`, this.`f$3`)
    }
}
