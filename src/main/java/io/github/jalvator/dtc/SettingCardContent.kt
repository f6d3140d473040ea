/*
 * Builds the contents of settings cards. SettingCardContent stacks a caller's ColumnScope lambda
 * in a Column. The two invokable classes each emit a fixed sequence of SettingRow toggles through
 * the activity, with DividerLine calls between them, and pass the same palette and save callback
 * to every row. Each row's value is read from the shared snapshot state, and busy disables all
 * rows. Reading these MutableState values during composition means a change to either one
 * recomposes the rows.
 */
package io.github.jalvator.dtc

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment

@Composable
fun SettingCardContent(
    content: @Composable ColumnScope.() -> Unit,
) {
    // Arrangement.Top and Alignment.Start place the children from the top-left corner instead of
    // spreading them over any extra height.
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        content()
    }
}

/**
 * Card content with the top and bottom switches, separated by a divider.
 */
internal class SettingCardSpaceContent(
    private val activity: SettingsActivity,
    private val palette: SettingsActivity.Palette,
    private val save: (String, Any, (Boolean) -> Unit) -> Unit,
    private val snapshot: MutableState<SettingsSnapshot>,
    private val busy: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // Enabled is the negation of busy, so while busy.value is true neither this row nor the
        // bottom row can be toggled.
        activity.SettingRow("top", R.string.switch_top, R.string.switch_top_description, snapshot.value.top, !busy.value,     palette, save)
        activity.DividerLine(palette); activity.SettingRow("bottom", R.string.switch_bottom, R.string.switch_bottom_description, snapshot.value.bottom, !busy.value,  palette, save)
    }
}

/*
 * 设置页面中功能开关卡片的内容。
 */
internal class SettingCardPlaybackContent(
    private val activity: SettingsActivity,
    private val palette: SettingsActivity.Palette,
    private val save: (String, Any, (Boolean) -> Unit) -> Unit,
    private val snapshot: MutableState<SettingsSnapshot>,
    private val busy: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // Rows appear in the order listed here. A new row needs a DividerLine before it to keep
        // the separators consistent.
        activity.SettingRow(
            "comments-keep-danmaku",
            R.string.feature_keep_danmaku_comments,
            R.string.feature_keep_danmaku_comments_description,
            snapshot.value.features.keepDanmakuInComments,
            !busy.value,
            palette,
            save,
        )
        activity.DividerLine(palette)
        activity.SettingRow(
            "pause-playback-completed",
            R.string.feature_pause_completed,
            R.string.feature_pause_completed_description,
            snapshot.value.features.pauseCompleted,
            !busy.value,
            palette,
            save,
        )
        activity.DividerLine(palette)
        activity.SettingRow(
            "block-foreground-resume",
            R.string.feature_block_resume,
            R.string.feature_block_resume_description,
            snapshot.value.features.blockResume,
            !busy.value,
            palette,
            save,
        )
        activity.DividerLine(palette)
        activity.SettingRow(
            "clean-keep-danmaku",
            R.string.feature_keep_danmaku_clean,
            R.string.feature_keep_danmaku_clean_description,
            snapshot.value.features.keepDanmakuInClean,
            !busy.value,
            palette,
            save,
        )
    }
}
