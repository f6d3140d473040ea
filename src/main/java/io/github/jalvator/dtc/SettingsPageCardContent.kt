/*
 * Renders a settings card body holding one toggle row for the followSystemTheme flag, passing the
 * activity, palette, save callback and the shared snapshot and busy states into
 * activity.SettingRow.
 */
package io.github.jalvator.dtc

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class SettingsPageCardContent(
    private val activity: SettingsActivity,
    private val palette: SettingsActivity.Palette,
    private val save: (String, Any, (Boolean) -> Unit) -> Unit,
    private val snapshot: MutableState<SettingsSnapshot>,
    private val busy: MutableState<Boolean>,
) {
    // Card body: the "follow system theme" toggle, disabled while a save is in progress.
    @Composable
    operator fun invoke(scope: ColumnScope) {
        with(scope) {
            // Because snapshot.value and busy.value are read during composition, Compose
            // recomposes this row whenever either state changes.
            activity.SettingRow(
                key = "follow-system-theme",
                titleRes = R.string.feature_follow_system_theme,
                descriptionRes = R.string.feature_follow_system_theme_description,
                checked = snapshot.value.features.followSystemTheme,
                enabled = !busy.value,
                palette = palette,
                save = save
            )
        }
    }
}
