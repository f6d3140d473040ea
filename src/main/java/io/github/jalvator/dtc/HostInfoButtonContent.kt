package io.github.jalvator.dtc

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Content of the host info TextButton in SettingsActivity's save status section.
internal fun hostInfoButtonContent(
    activity: SettingsActivity,
): @Composable RowScope.() -> Unit = {
    Text(text = activity.getString(R.string.ui_host_info))
}
