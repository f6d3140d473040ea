/*
 * Wraps one settings write so that a failure returns false instead of throwing.
 */
package io.github.jalvator.dtc

internal class SettingsWriteOk(
    private val activity: SettingsActivity,
    private val key: String,
    private val value: Any
) {

    /**
     * Any exception from the write becomes false.
     */
    suspend operator fun invoke(): Boolean = runCatching {
        Settings.write(activity, key, value)
    }.getOrDefault(false)
}
