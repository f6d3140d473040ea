package io.github.jalvator.dtc

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 长视频提示的 minutes 输入：输入框内容用 rememberSaveable 保存，LaunchedEffect 跟随外部
 * saved 值刷新，保存失败时恢复为 saved，错误文案来自 strings.xml。
 */
internal class LongVideoMinutesInput(
    private val saved: Int,
    private val enabled: Boolean,
    private val busy: Boolean,
    private val activity: SettingsActivity,
    private val save: (String, Any, (Boolean) -> Unit) -> Unit
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // The typed text survives recomposition and configuration changes, so it can differ from
        // saved until a save succeeds or saved changes.
        val text = rememberSaveable { mutableStateOf(saved.toString()) }
        // An empty field parses to null, and so does any leading-zero input like "000" to 0, which
        // is rejected below.
        val parsed = text.value.toIntOrNull()
        // 有效范围 1..600 分钟，超出视为无效
        val minutes = if (parsed != null && parsed in 1..600) parsed else null
        // The saved value the field last took; it survives recreation like text does.
        val shown = rememberSaveable { mutableStateOf(saved) }
        // 外部 saved 变化时同步输入框内容
        LaunchedEffect(saved) { if (shown.value != saved) { shown.value = saved; text.value = saved.toString() } }
        Column(
            modifier = Modifier.fillMaxWidth().padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            OutlinedTextField(
                value = text.value,
                // 只保留数字，最多 3 位
                onValueChange = { v -> text.value = v.filter { it.isDigit() }.take(3) },
                modifier = Modifier.fillMaxWidth(),
                enabled = enabled && !busy,
                label = { Text(activity.getString(R.string.feature_long_video_minutes)) },
                supportingText = { Text(activity.getString(R.string.feature_long_video_hint)) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true
            )
            // An empty field shows no error but still disables saving, because minutes is null.
            if (text.value.isNotEmpty() && minutes == null) {
                Text(
                    activity.getString(R.string.feature_long_video_invalid),
                    color = MaterialTheme.colorScheme.error,
                    fontSize = 12.sp
                )
            }
            // Saving is offered only for a valid value that differs from saved, so re-saving the
            // current value is blocked.
            Button(
                onClick = {
                    if (minutes != null) {
                        // On failure the field reverts to the saved value this composition
                        // captured.
                        save("long-video-notice-minutes", minutes) { ok ->
                            if (!ok) text.value = saved.toString()
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = enabled && !busy && minutes != null && minutes != saved
            ) { LongVideoSaveText(activity)(this) }
        }
    }
}
