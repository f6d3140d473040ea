package io.github.jalvator.dtc

internal class OpenEntryAction(
    private val activity: SettingsActivity,
    private val route: String,
) : () -> Unit {
    /**
     * The route is fixed at construction, and every call reuses it.
     */
    override fun invoke() = EntryRoutes.open(activity, route)
}
