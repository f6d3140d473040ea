package io.github.jalvator.dtc

/** Forwards the boolean argument to SettingsActivity. */
class SettingRowSaveResult : (Boolean) -> Unit {
    override fun invoke(ok: Boolean) {
        SettingsActivity.onSettingRowSaved(ok)
    }
}
