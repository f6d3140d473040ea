/*
 * Writes one setting on the IO dispatcher, reloads the shared snapshot only on success, clears the
 * busy flag, reports the outcome, and shows a failure snackbar last.
 */
package io.github.jalvator.dtc

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveSettings(
    ctx: SettingsActivity,
    onResult: (Boolean) -> Unit,
    snack: SnackbarHostState,
    key: String,
    value: Any,
    snapshotState: MutableState<SettingsSnapshot>,
    busy: MutableState<Boolean>,
) {
    val ok = withContext(Dispatchers.IO) { performSave(ctx, key, value) }
    // Only reload the snapshot when the write went through
    if (ok) {
        snapshotState.value = Settings.snapshot(ctx)
    }
    // Cleared on both success and failure.
    busy.value = false
    onResult(ok)
    // showSnackbar suspends until the snackbar is dismissed, so it comes after onResult to avoid
    // delaying the callback.
    if (!ok) {
        snack.showSnackbar(ctx.getString(R.string.save_failed))
    }
}
