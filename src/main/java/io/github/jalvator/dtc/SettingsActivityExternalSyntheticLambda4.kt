package io.github.jalvator.dtc

/**
 * Each call forwards the same Int given at construction.
 */
class SettingsActivityExternalSyntheticLambda4(i: Int) : Function0<Any?> {
    @JvmField val `f$0`: Int = i

    override fun invoke(): Any? {
        return SettingsActivity.`$r8$lambda$2Sc0zm9GjHeCuZZD5xaUkhlEixQ`(this.`f$0`)
    }
}
