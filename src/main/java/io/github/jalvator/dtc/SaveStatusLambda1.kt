package io.github.jalvator.dtc

/** Forwards to the second save-status callback of [activity]. */
internal class SaveStatusLambda1(private val activity: SettingsActivity) : () -> Any {
    /**
     * Same shape as SaveStatusLambda0, returning the callback's result unchanged as Any.
     */
    override fun invoke(): Any = SaveStatusCallbacks.saveStatusSecond(activity)
}
