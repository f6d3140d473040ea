/*
 * Shows the string resource feature_long_video_save, resolved through the given SettingsActivity,
 * as a Compose Text.
 */
package io.github.jalvator.dtc

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

class LongVideoSaveText(private val activity: SettingsActivity) {
    @Composable operator fun invoke(scope: RowScope) {
        Text(activity.getString(R.string.feature_long_video_save))
    }
}
