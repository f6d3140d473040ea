package io.github.jalvator.dtc

/** Forwards to the first save-status callback of [activity]. */
internal class SaveStatusLambda0(private val activity: SettingsActivity) : () -> Any {
    /**
     * The callback's result is returned unchanged, typed only as Any.
     */
    override fun invoke(): Any = SaveStatusCallbacks.saveStatusFirst(activity)
}
