package io.github.jalvator.dtc

import androidx.compose.runtime.MutableState

/**
 * Makes a new draft from SettingsActivity.menuDraft(items) on every call.
 */
class MenuDraft(
    val items: Set<*>
) : () -> MutableState<List<String>> {

    override fun invoke(): MutableState<List<String>> {
        return SettingsActivity.menuDraft(items)
    }
}
