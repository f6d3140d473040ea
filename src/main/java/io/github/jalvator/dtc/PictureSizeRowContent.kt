/*
 * Renders the settings row for picture size, drawn through the activity's NavigationRow with the
 * given palette, whose tap sets the shared route state to the picture-size screen.
 */
package io.github.jalvator.dtc

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class PictureSizeRowContent(
    private val activity: SettingsActivity,
    private val palette: SettingsActivity.Palette,
    private val route: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // Navigation callback is kept across recompositions while the route state stays the same
        val onClick = remember(route) { { route.value = "picture-size" } }
        // The title is passed as a resource id, while the summary is resolved to a string with
        // getString on each recomposition.
        activity.NavigationRow(
            title = R.string.feature_picture_size,
            summary = activity.getString(R.string.feature_picture_size_summary),
            palette = palette,
            onClick = onClick
        )
    }
}
