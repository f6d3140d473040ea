package io.github.jalvator.dtc

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads the license text on the IO dispatcher when the license route is open
 * and the text has not been loaded yet.
 */
suspend fun CoroutineScope.loadLicenseText(
    route: MutableState<String>,
    licenseText: MutableState<String?>,
    activity: SettingsActivity
) {
    // Null means not yet loaded; once set, the text is never read again.
    if (route.value == "license" && licenseText.value == null) {
        val text = withContext(Dispatchers.IO) {
            activity.readLicenseText()
        }
        // Written after withContext returns, so the state update happens back on the caller's
        // dispatcher.
        licenseText.value = text
    }
}
