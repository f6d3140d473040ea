package io.github.jalvator.dtc

/**
 * Evaluates SettingsActivity.currentSet(items) anew on every call; the result is typed Any?.
 */
class SettingsActivityLambda18(
    val items: Set<*>
) : () -> Any? {

    override fun invoke(): Any? {
        return SettingsActivity.currentSet(items)
    }
}
