package io.github.jalvator.dtc

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Entries are ((summary id, title id), route key), drawn in list order; an empty list draws
 * nothing.
 */
internal class SettingsPageEntries(
    private val entries: List<Pair<Pair<Int, Int>, String>>,
    private val activity: SettingsActivity,
    private val palette: SettingsActivity.Palette,
    private val route: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        entries.forEachIndexed { index, (entry, key) ->
            val (summary, title) = entry
            // Rows after the first are separated from the previous one by a divider.
            if (index > 0) activity.DividerLine(palette)
            // Tapping stores the entry's key in route; the title is a string resource id.
            activity.NavigationRow(title, activity.getString(summary), palette) { OpenEntryAction(activity, key)() }
        }
    }
}
