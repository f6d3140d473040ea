package io.github.jalvator.dtc

/** Forwards the boolean argument to SettingsActivity. */
class SettingsActivityLambda8 : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        // A null or non-Boolean argument throws here before onToggle runs.
        return SettingsActivity.onToggle(
            p1 as Boolean
        )
    }
}
