package io.github.jalvator.dtc

/**
 * Acts as a (String) -> Any?, forwarding each key to onSettingValue with the bound activity.
 */
internal class SettingsValueCallback(
    private val activity: SettingsActivity
) : (String) -> Any? {
    override fun invoke(key: String): Any? = onSettingValue(activity, key)
}
