package io.github.jalvator.dtc

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Card content listing the given entries as setting rows, with a divider
 * between neighbouring rows. Rows are disabled while [busy] is set.
 */
@Composable
internal fun ColumnScope.SettingsEntryContent(
    entries: List<FeatureEntry>,
    activity: SettingsActivity,
    palette: SettingsActivity.Palette,
    values: Map<String, Any?>,
    save: (String, Any, (Boolean) -> Unit) -> Unit,
    busy: MutableState<Boolean>,
) {
    // Dividers go only between rows, never before the first; an empty list draws nothing.
    entries.forEachIndexed { index, entry ->
        if (index > 0) activity.DividerLine(palette)
        // A missing key or a non-Boolean value shows the row as off.
        val on = (values[entry.key] as? Boolean) ?: false
        activity.SettingRow(entry.key, entry.title, entry.description, on, !busy.value, palette, save)
    }
}
