/*
 * Renders a fixed list of six feature switches. Each switch is bound to one flag of the current
 * settings snapshot and receives the shared save callback along with its own string key. Both
 * MutableState values are read during composition, so a new snapshot or a change to busy
 * recomposes every row.
 */
package io.github.jalvator.dtc

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Feature toggles of the settings card, separated by divider lines.
internal class FeatureRowsContent(
    private val activity: SettingsActivity,
    private val palette: SettingsActivity.Palette,
    private val save: (String, Any, (Boolean) -> Unit) -> Unit,
    private val snapshot: MutableState<SettingsSnapshot>,
    private val busy: MutableState<Boolean>
) {
    /**
     * Declared as an operator, so the owner can call this object like a composable function from
     * inside a column.
     */
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // The enabled argument is the inverse of busy, so every switch is disabled while busy is
        // true.
        activity.SettingRow(
            "prevent-message-recall",
            R.string.feature_prevent_recall,
            R.string.feature_prevent_recall_description,
            snapshot.value.features.preventMessageRecall,
            !busy.value,
            palette,
            save
        )
        // Dividers appear only between rows, which gives five dividers for six rows and none after
        // the last row.
        activity.DividerLine(palette)
        activity.SettingRow(
            "repeat-message",
            R.string.feature_repeat_message,
            R.string.feature_repeat_message_description,
            snapshot.value.features.repeatMessage,
            !busy.value,
            palette,
            save
        )
        activity.DividerLine(palette)
        activity.SettingRow(
            "message-send-time",
            R.string.feature_message_time,
            R.string.feature_message_time_description,
            snapshot.value.features.showMessageSendTime,
            !busy.value,
            palette,
            save
        )
        activity.DividerLine(palette)
        activity.SettingRow(
            "reply-by-swipe",
            R.string.feature_reply_by_swipe,
            R.string.feature_reply_by_swipe_description,
            snapshot.value.features.replyBySwipe,
            !busy.value,
            palette,
            save
        )
        activity.DividerLine(palette)
        activity.SettingRow(
            "keep-view-once-messages",
            R.string.feature_keep_view_once,
            R.string.feature_keep_view_once_description,
            snapshot.value.features.keepViewOnceMessages,
            !busy.value,
            palette,
            save
        )
        activity.DividerLine(palette)
        // This row passes a key distinct from the first row's and reads a separate flag,
        // preventMessageRecall2.
        activity.SettingRow(
            "prevent-message-recall-2",
            R.string.feature_prevent_recall_2,
            R.string.feature_prevent_recall_2_description,
            snapshot.value.features.preventMessageRecall2,
            !busy.value,
            palette,
            save
        )
    }
}
