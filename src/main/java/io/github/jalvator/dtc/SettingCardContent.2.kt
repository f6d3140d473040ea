package io.github.jalvator.dtc

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Card content with the top and bottom switches, separated by a divider.
 */
internal class SettingCardContent(
    private val activity: SettingsActivity,
    private val palette: SettingsActivity.Palette,
    private val save: (String, Any?, (Boolean) -> Unit) -> Unit,
    private val snapshot: MutableState<SettingsSnapshot>,
    private val busy: MutableState<Boolean>,
) {
    /**
     * Reads snapshot and busy during composition, so both rows follow new values. While busy is
     * true, neither switch is enabled.
     */
    @Composable
    operator fun invoke(scope: ColumnScope) {
        activity.SettingRow("top", R.string.switch_top, R.string.switch_top_description, snapshot.value.top, !busy.value,     palette, save)
        // The divider is emitted between the two rows.
        activity.DividerLine(palette); activity.SettingRow("bottom", R.string.switch_bottom, R.string.switch_bottom_description, snapshot.value.bottom, !busy.value,  palette, save)
    }
}
