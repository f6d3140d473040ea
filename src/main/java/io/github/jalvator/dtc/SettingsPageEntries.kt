package io.github.jalvator.dtc

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Entries are ((medallion, label id), route key), drawn in list order; an empty list draws
 * nothing. The medallion is the string resource of the row's summary line.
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
            val (medallion, label) = entry
            // Rows after the first are separated from the previous one by a divider.
            if (index > 0) activity.DividerLine(palette)
            // Tapping stores the entry's key in route; the label is a string resource id.
            activity.NavigationRow(label, activity.getString(medallion), palette) { OpenEntryAction(activity, key)() }
        }
    }
}
