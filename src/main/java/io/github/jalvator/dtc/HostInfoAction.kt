package io.github.jalvator.dtc

/** Forwards to the host-info button's action of [activity]. */
internal class HostInfoAction(private val activity: SettingsActivity) : () -> Unit {
    override fun invoke() = HostActions.openHostInfo(activity)
}
