package io.github.jalvator.dtc

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class MenuPageItems(
    private val choices: LinkedHashSet<String>,
    private val activity: SettingsActivity,
    private val palette: SettingsActivity.Palette,
    private val labels: Map<String, Int>,
    private val draftSet: Set<String>,
    private val busy: Boolean,
    private val draftDelegate: MutableState<List<String>>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        choices
            .forEachIndexed { index, menu ->
                if (index > 0) {
                    // Dividers go only between rows, never before the first.
                    activity.DividerLine(palette)
                }
                // Known menus use their string resource, others fall back to a generic label.
                val label =
                    (labels[menu])
                        ?.let { activity.getString(it) }
                        ?: activity.getString(R.string.feature_menu_unknown, menu)
                val checked = menu in draftSet
                // Keyed on draftSet so the lambda is rebuilt after each change; a stale set would
                // overwrite other toggles made since.
                val onChange = remember(draftDelegate, draftSet, menu) {
                    { isChecked: Boolean ->
                        val nextDraft = if (isChecked) {
                            // Adding a menu already in the draft leaves it unchanged, so
                            // duplicates cannot occur.
                            draftSet + menu
                        } else {
                            draftSet - menu
                        }
                        // The whole draft is replaced, with additions appended after existing
                        // entries in their order.
                        draftDelegate.value = nextDraft.toList()
                    }
                }

                activity.MenuChoice(
                    label = label,
                    checked = checked,
                    enabled = !busy,
                    palette = palette,
                    onChange = onChange,
                )
            }
    }
}
