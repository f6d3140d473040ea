/*
 * Shows three feature toggle rows, in a fixed order with a divider between each pair. Each row
 * takes its checked value from the current settings snapshot and gets the shared save callback. A
 * row is enabled only while busy is false. Reading snapshot and busy through MutableState during
 * composition means that changing either one recomposes the rows.
 */
package io.github.jalvator.dtc

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Content of the feature settings card: one toggle row per feature, separated by dividers.
internal class SettingsCards(
    private val activity: SettingsActivity,
    private val palette: SettingsActivity.Palette,
    private val save: (String, Any, (Boolean) -> Unit) -> Unit,
    private val snapshot: MutableState<SettingsSnapshot>,
    private val busy: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // Calling with on the activity lets SettingRow and DividerLine be called with the activity
        // as their receiver.
        with(activity) {
            // All three rows read the same busy flag, so they are enabled or disabled together.
            SettingRow(
                key = "disable-double-tap-digg",
                titleRes = R.string.feature_disable_double_tap_digg,
                descriptionRes = R.string.feature_disable_double_tap_digg_description,
                checked = snapshot.value.features.disableDoubleTapDigg,
                enabled = !busy.value,
                palette = palette,
                save = save,
            )
            // Dividers sit only between rows, so none follows the last one.
            DividerLine(palette)
            SettingRow(
                key = "confirm-actions",
                titleRes = R.string.feature_confirm_actions,
                descriptionRes = R.string.feature_confirm_actions_description,
                checked = snapshot.value.features.confirmActions,
                enabled = !busy.value,
                palette = palette,
                save = save,
            )
            DividerLine(palette)
            SettingRow(
                key = "double-tap-clean",
                titleRes = R.string.feature_double_tap_clean,
                descriptionRes = R.string.feature_double_tap_clean_description,
                checked = snapshot.value.features.doubleTapClean,
                enabled = !busy.value,
                palette = palette,
                save = save,
            )
        }
    }
}
