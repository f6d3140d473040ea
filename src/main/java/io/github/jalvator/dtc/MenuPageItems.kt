/*
 * Draws one switch row per entry in choices, in insertion order, with dividers between rows. Each
 * switch starts from draftSet, and a change writes a new list into draft, so the caller owns the
 * edited selection.
 */
package io.github.jalvator.dtc

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

internal class MenuPageItems(
    private val choices: LinkedHashSet<String>,
    private val activity: SettingsActivity,
    private val palette: SettingsActivity.Palette,
    private val labels: Map<String, Int>,
    private val draftSet: Set<String>,
    private val busy: Boolean,
    private val draft: MutableState<List<String>>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        choices
            .forEachIndexed { index, menu ->
                if (index > 0) {
                    activity.DividerLine(palette)
                }
                // Known menus use their string resource, others fall back to a generic label.
                val label =
                    (labels[menu])
                        ?.let { activity.getString(it) }
                        ?: activity.getString(R.string.feature_menu_unknown, menu)
                // The item's switch state, from the draft.
                val switchState = remember(draftSet, menu) { mutableStateOf(menu in draftSet) }
                // Keyed on draftSet, draft and menu, so a new draft rebuilds both the switch state
                // and this callback. Until then, every toggle reuses the same copied set, and
                // draft receives a fresh list each time.
                val onChange = remember(draft, draftSet, menu) {
                    val nextDraft = draftSet.toMutableSet()
                    MenuPageToggle(nextDraft, menu, switchState).let { toggle ->
                        { isChecked: Boolean -> toggle(isChecked); draft.value = nextDraft.toList() }
                    }
                }

                // Rows stay disabled while busy is true.
                activity.MenuChoice(
                    label = label,
                    checked = SwitchStateReader(switchState)(),
                    enabled = !busy,
                    palette = palette,
                    onChange = onChange,
                )
            }
    }
}
