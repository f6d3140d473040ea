package io.github.jalvator.dtc

/**
 * Passes its four constructor values, in field order, to SettingsActivity each time it is invoked.
 */
class MenuPageSave(
    @JvmField val save: (String, Any, (Boolean) -> Unit) -> Unit,
    @JvmField val key: String,
    @JvmField val items: Set<*>,
    @JvmField val onFailure: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        SettingsActivity.saveMenuPage(save, key, items, onFailure)
    }
}
