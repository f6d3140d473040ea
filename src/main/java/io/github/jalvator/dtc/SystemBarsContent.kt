/*
 * Draws the status bar and navigation bar switches that MainPage places in its tap behavior group,
 * below the SettingsCards rows. It is built from the activity's save lambda and its snapshot and
 * busy states, and it draws both rows through the activity's own SettingRow and DividerLine. Those
 * rows therefore look and save exactly like every other switch on the page. Each switch writes a
 * boolean under its own key, and a refused save leaves the stored value as the snapshot holds it.
 */
package io.github.jalvator.dtc

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Content of the settings card holding the status bar and navigation bar toggles.
internal class SystemBarsContent(
    private val activity: SettingsActivity,
    private val palette: SettingsActivity.Palette,
    private val save: (String, Any, (Boolean) -> Unit) -> Unit,
    private val snapshot: MutableState<SettingsSnapshot>,
    private val busy: MutableState<Boolean>,
) {
    /**
     * The keys hide-status-bar and hide-navigation-bar are what save writes under. Each row's
     * checked value reads the matching field of snapshot.features.
     */
    @Composable
    operator fun invoke(
        scope: ColumnScope,
    ) {
        // Reading snapshot and busy here makes both rows recompose when either state changes.
        // While busy is true, neither toggle accepts input.
        activity.SettingRow(
            key = "hide-status-bar",
            titleRes = R.string.feature_hide_status_bar,
            descriptionRes = R.string.feature_hide_status_bar_description,
            checked = snapshot.value.features.hideStatusBar,
            enabled = !busy.value,
            palette = palette,
            save = save,
        )
        // The divider sits only between the two rows, with none after the last.
        activity.DividerLine(palette = palette)
        // Each row gets its own key but shares the same save callback and busy flag.
        activity.SettingRow(
            key = "hide-navigation-bar",
            titleRes = R.string.feature_hide_navigation_bar,
            descriptionRes = R.string.feature_hide_navigation_bar_description,
            checked = snapshot.value.features.hideNavigationBar,
            enabled = !busy.value,
            palette = palette,
            save = save,
        )
    }
}
