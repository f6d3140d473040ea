package io.github.jalvator.dtc

internal class SettingsPage21Lambda0(
    private val activity: SettingsActivity,
    private val key: String,
) : () -> Any {
    /**
     * The key is fixed at construction, and every call reuses it.
     */
    override fun invoke(): Any = SettingsPage21.runForKey(activity, key)
}
