package io.github.jalvator.dtc

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class LongVideoMinutesDescription(private val activity: SettingsActivity) {
    @Composable
    operator fun invoke() {
        Text(text = activity.getString(R.string.feature_long_video_minutes_description))
    }
}
