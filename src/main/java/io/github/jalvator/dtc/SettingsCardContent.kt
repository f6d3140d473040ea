/*
 * Builds a settings card of three toggle rows split by divider lines; each row takes its checked
 * state from the shared snapshot, is disabled while busy is true, and hands changes to save under
 * its string key.
 */
package io.github.jalvator.dtc

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class SettingsCardContent(
    private val activity: SettingsActivity,
    private val palette: SettingsActivity.Palette,
    private val save: (String, Any, (Boolean) -> Unit) -> Unit,
    private val snapshot: MutableState<SettingsSnapshot>,
    private val busy: MutableState<Boolean>,
) {
    /**
     * As a ColumnScope extension it must be invoked inside a Column, which stacks the rows
     * vertically.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        activity.SettingRow("overflow-x", R.string.switch_overflow_x, R.string.switch_overflow_x_description, checked = snapshot.value.overflowX, enabled = !busy.value, palette = palette, save = save)
        activity.DividerLine(palette)
        activity.SettingRow("image-overflow-x", R.string.switch_image_overflow_x, R.string.feature_image_overflow_description, checked = snapshot.value.imageOverflowX, enabled = !busy.value, palette = palette, save = save)
        activity.DividerLine(palette)
        activity.SettingRow("overflow-y", R.string.switch_overflow_y, R.string.switch_overflow_y_description, checked = snapshot.value.overflowY, enabled = !busy.value, palette = palette, save = save)
    }
}
