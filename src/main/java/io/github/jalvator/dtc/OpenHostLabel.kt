/*
 * Composable callable that shows the activity's localized open-host string as text within a row.
 */
package io.github.jalvator.dtc

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class OpenHostLabel(
    private val activity: SettingsActivity,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(activity.getString(R.string.ui_open_host))
    }
}
