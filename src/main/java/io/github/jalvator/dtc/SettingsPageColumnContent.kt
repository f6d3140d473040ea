package io.github.jalvator.dtc

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Body of the opacity setting card: a single toggle that is disabled while a save is in progress.
@Composable
internal fun ColumnScope.SettingsPageColumnContent(
    activity: SettingsActivity,
    palette: SettingsActivity.Palette,
    save: (String, Any?, (Boolean) -> Unit) -> Unit,
    snapshot: MutableState<SettingsSnapshot>,
    busy: MutableState<Boolean>
) {
    // Reading snapshot.value and busy.value here makes this row recompose whenever either state
    // changes, so the toggle shows the latest snapshot and re-enables once busy clears.
    activity.SettingRow(
        key = "opacity-enabled",
        titleRes = R.string.feature_opacity_enable,
        descriptionRes = R.string.feature_opacity_enable_description,
        checked = snapshot.value.features.opacityEnabled,
        enabled = !busy.value,
        palette = palette,
        save = save
    )
}
