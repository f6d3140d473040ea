package io.github.jalvator.dtc

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/*
 * 设置页面中功能开关卡片的内容。
 */
private class SettingCardContent(
    private val activity: SettingsActivity,
    private val palette: SettingsActivity.Palette,
    private val save: (String, Any, (Boolean) -> Unit) -> Unit,
    private val snapshot: MutableState<SettingsSnapshot>,
    private val busy: MutableState<Boolean>,
) {
    /**
     * Reads snapshot and busy through MutableState, so assigning either one recomposes all four
     * rows with the new values.
     */
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // Every row takes the same save callback and !busy.value, so one busy flag turns off all
        // four toggles together.
        activity.SettingRow(
            "comments-keep-danmaku",
            R.string.feature_keep_danmaku_comments,
            R.string.feature_keep_danmaku_comments_description,
            snapshot.value.features.keepDanmakuInComments,
            !busy.value,
            palette,
            save,
        )
        // Dividers go only between rows, never after the last one.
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
