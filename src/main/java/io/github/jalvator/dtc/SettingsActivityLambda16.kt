package io.github.jalvator.dtc

import androidx.compose.runtime.Composer

/**
 * Needs only the activity and changed value; titleContent takes no other arguments.
 */
class SettingsActivityLambda16(
    val activity: SettingsActivity,
    val changed: Int
) : (Composer, Int) -> Unit {

    override fun invoke(composer: Composer, flags: Int) {
        activity.titleContent(changed, composer, flags)
    }
}
