package io.github.jalvator.dtc

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

/**
 * Takes no call-time argument: the Int, function, String and both states are fixed at construction
 * and forwarded in this order.
 */
class SettingsActivityExternalSyntheticLambda6(i: Int, function3: Function3<*, *, *, *>, str: String, mutableState: MutableState<*>, mutableFloatState: MutableFloatState) : Function0<Any?> {
    @JvmField val `f$0`: Int = i
    @JvmField val `f$1`: Function3<*, *, *, *> = function3
    @JvmField val `f$2`: String = str
    @JvmField val `f$3`: MutableState<*> = mutableState
    @JvmField val `f$4`: MutableFloatState = mutableFloatState

    override fun invoke(): Any? {
        return SettingsActivity.`$r8$lambda$BX5Yrt88NasLwGOCXPUCy4oo0GU`(this.`f$0`, this.`f$1`, this.`f$2`, this.`f$3`, this.`f$4`)
    }
}
