package io.github.jalvator.dtc

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SettingsDeliveryLoader(
    private val activity: SettingsActivity
) {
    suspend fun load() {
        // Load off the main thread, then apply the result to the activity.
        val delivery = withContext(Dispatchers.IO) {
            loadDelivery(activity)
        }
        // Back on the caller's dispatcher; skipped if loadDelivery throws.
        activity.setDelivery(delivery)
    }
}
