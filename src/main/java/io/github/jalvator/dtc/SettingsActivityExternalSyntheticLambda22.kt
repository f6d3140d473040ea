package io.github.jalvator.dtc

class SettingsActivityExternalSyntheticLambda22(function3: Function3<*, *, *, *>, str: String) : Function1<Any?, Any?> {
    @JvmField val `f$0`: Function3<*, *, *, *> = function3
    @JvmField val `f$1`: String = str

    /**
     * The argument must be a non-null Boolean, or the cast throws.
     */
    override fun invoke(obj: Any?): Any? {
        return SettingsActivity.`$r8$lambda$iB4HjQQgAb6vyzAv6_3sDlUJ57g`(this.`f$0`, this.`f$1`, obj as Boolean)
    }
}
