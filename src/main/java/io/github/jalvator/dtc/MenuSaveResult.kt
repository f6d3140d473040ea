package io.github.jalvator.dtc

/**
 * Holds no activity instance; onFailure and the Boolean go to SettingsActivity.onMenuSaved.
 */
class MenuSaveResult(
    val onFailure: () -> Unit
) : (Boolean) -> Unit {

    override fun invoke(ok: Boolean) {
        SettingsActivity.onMenuSaved(onFailure, ok)
    }
}
