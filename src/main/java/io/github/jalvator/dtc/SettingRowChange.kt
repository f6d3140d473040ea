package io.github.jalvator.dtc

/**
 * A setting row's switch change: saves the new value under the row's key.
 */
class SettingRowChange(
    @JvmField val save: (String, Any, (Boolean) -> Unit) -> Unit,
    @JvmField val key: String,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        SettingsActivity.saveSettingRow(save, key, checked)
    }
}
