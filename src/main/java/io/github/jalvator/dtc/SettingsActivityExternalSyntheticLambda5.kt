package io.github.jalvator.dtc

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

/**
 * Holds references to the two state objects, not snapshots of their values.
 */
class SettingsActivityExternalSyntheticLambda5(mutableState: MutableState<*>, mutableFloatState: MutableFloatState) : Function1<Any?, Any?> {
    @JvmField val `f$0`: MutableState<*> = mutableState
    @JvmField val `f$1`: MutableFloatState = mutableFloatState

    override fun invoke(obj: Any?): Any? {
        return SettingsActivity.`$r8$lambda$g5Nfm_IoyzhGiI_V71MyO_k0SRk`(this.`f$0`, this.`f$1`, obj as Float)
    }
}
