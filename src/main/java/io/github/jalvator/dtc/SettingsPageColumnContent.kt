/*
 * Renders setting toggles as Compose column content, each bound to a feature flag read from the
 * shared snapshot state and written back through the save callback. Every row reads busy, so all
 * toggles grey out while a save runs. The function form extends ColumnScope directly, while the
 * class captures its dependencies once and takes the scope through invoke.
 */
package io.github.jalvator.dtc

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Body of the opacity setting card: a single toggle that is disabled while a save is in progress.
@Composable
internal fun ColumnScope.SettingsPageColumnContent(
    activity: SettingsActivity,
    palette: SettingsActivity.Palette,
    save: (String, Any, (Boolean) -> Unit) -> Unit,
    snapshot: MutableState<SettingsSnapshot>,
    busy: MutableState<Boolean>
) {
    // Reading snapshot.value here makes the row recompose when a new snapshot is assigned.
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

internal class SettingsPageFeedContent(
    private val activity: SettingsActivity,
    private val palette: SettingsActivity.Palette,
    private val save: (String, Any, (Boolean) -> Unit) -> Unit,
    private val snapshot: MutableState<SettingsSnapshot>,
    private val busy: MutableState<Boolean>,
) {
    /**
     * with(scope) makes the rows' column-scoped layout apply to the caller's column, so callers
     * pass this from inside a Column.
     */
    @Composable
    operator fun invoke(scope: ColumnScope) = with(scope) {
        activity.SettingRow(
            "keep-feed-on-return",
            R.string.feature_keep_feed_on_return,
            R.string.feature_keep_feed_on_return_description,
            snapshot.value.features.keepFeedOnReturn,
            !busy.value,
            palette,
            save
        )
        // The divider sits between the two rows, which appear in this order on screen.
        activity.DividerLine(palette)
        activity.SettingRow(
            "keep-unavailable-video",
            R.string.feature_keep_unavailable,
            R.string.feature_keep_unavailable_description,
            snapshot.value.features.keepUnavailableVideo,
            !busy.value,
            palette,
            save
        )
    }
}
