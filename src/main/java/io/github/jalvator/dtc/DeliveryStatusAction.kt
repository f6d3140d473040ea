/*
 * Packages a showDeliveryStatus call with its activity and status state as a no-argument function
 * value.
 */
package io.github.jalvator.dtc

import androidx.compose.runtime.MutableState

internal class DeliveryStatusAction(
    private val activity: SettingsActivity,
    private val statusText: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        showDeliveryStatus(activity, statusText)
    }
}
