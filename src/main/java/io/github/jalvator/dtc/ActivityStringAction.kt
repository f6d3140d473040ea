/*
 * Packages a fixed text as a no-argument callback that passes it to the activity's setText on each
 * call.
 */
package io.github.jalvator.dtc

class ActivityStringAction(
    private val activity: SettingsActivity,
    private val text: String,
) : () -> Unit {
    override fun invoke() = activity.setText(text)
}
