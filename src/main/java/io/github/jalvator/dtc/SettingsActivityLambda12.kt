package io.github.jalvator.dtc

import androidx.compose.runtime.Composer

/**
 * Both Long values reach labelContent unchanged; no range check happens here.
 */
class SettingsActivityLambda12(
    val activity: SettingsActivity,
    val label: String,
    val startValue: Long,
    val endValue: Long,
    val index: Int
) : (Composer, Int) -> Unit {

    override fun invoke(composer: Composer, flags: Int) {
        activity.labelContent(label, startValue, endValue, index, composer, flags)
    }
}
