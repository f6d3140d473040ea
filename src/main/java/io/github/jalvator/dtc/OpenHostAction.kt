package io.github.jalvator.dtc

/** Forwards to the open-host button's action of [activity]. */
internal class OpenHostAction(private val activity: SettingsActivity) : () -> Unit {
    override fun invoke() = HostActions.openHost(activity)
}
