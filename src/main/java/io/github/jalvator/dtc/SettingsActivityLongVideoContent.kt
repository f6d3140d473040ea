package io.github.jalvator.dtc

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Holds the activity only so invoke() can read the label from its resources.
 */
internal class SettingsActivityLongVideoContent(
	private val activity: SettingsActivity,
) {
	// Label for the long video minutes setting.
	@Composable
	operator fun invoke() {
		Text(
			text = activity.getString(
				R.string.feature_long_video_minutes
			)
		)
	}
}
