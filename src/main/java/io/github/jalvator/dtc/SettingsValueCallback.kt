package io.github.jalvator.dtc

/**
 * Acts as a (String) -> Any?, forwarding each value to onSettingValue with the bound activity.
 */
internal class SettingsValueCallback(
    private val activity: SettingsActivity
) : (String) -> Any? {
    override fun invoke(valor: String): Any? = onSettingValue(activity, valor)
}
