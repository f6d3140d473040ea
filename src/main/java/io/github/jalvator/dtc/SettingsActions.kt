package io.github.jalvator.dtc

import android.content.Intent
import android.net.Uri
import android.text.format.DateFormat
import androidx.compose.runtime.MutableState

// A settings write; false when it failed or threw.
internal suspend fun performSave(ctx: SettingsActivity, key: String, value: Any): Boolean = SettingsWriteOk(ctx, key, value)()

// The provider's delivery status: the revision the host last fetched, when, and its pid.
// -1, 0 and -1 mean the host has not fetched the settings since the provider started.
internal fun loadDelivery(activity: SettingsActivity): Triple<Long, Long, Int> {
    val status = activity.contentResolver.call(Settings.URI, Settings.STATUS_METHOD, null, null)
    return Triple(status?.getLong("revision", -1L) ?: -1L, status?.getLong("time", 0L) ?: 0L, status?.getInt("pid", -1) ?: -1)
}

// The stored value of one setting, as the screen shows it.
internal fun onSettingValue(activity: SettingsActivity, key: String): Any? = activity.snapshot.value.values()[key]

// An action that changes nothing.
internal fun noAction() = Unit

// Shows the activity's delivery status in statusText: none yet, or the revision the host fetched, when, and its pid.
internal fun showDeliveryStatus(activity: SettingsActivity, statusText: MutableState<String>) {
    val (revision, time, pid) = activity.delivery.value
    statusText.value = if (revision < 0) activity.getString(R.string.ui_delivery_none)
    else activity.getString(R.string.ui_delivery, revision, DateFormat.getTimeFormat(activity).format(time), pid)
}

// Runs the callback it is given.
internal fun runCallback(callback: () -> Unit) = callback()

// Route changes of the settings page: back to the main page, and to the licence page.
internal object SettingsRoutes {
    fun backToMain(state: MutableState<String>) {
        state.value = "main"
    }

    fun openLicense(state: MutableState<String>) {
        state.value = "license"
    }
}

// Opens the page of a main-page entry.
internal object EntryRoutes {
    fun open(activity: SettingsActivity, route: String) {
        activity.route.value = route
    }
}

// Route changes to the two home menu pages.
internal object SettingsPageActions {
    fun openTopMenu(state: MutableState<String>) {
        state.value = "top-menu"
    }

    fun openBottomMenu(state: MutableState<String>) {
        state.value = "bottom-menu"
    }
}

// The status section's buttons.
internal object HostActions {
    // Starts the host with the current snapshot, which the host takes only if it equals the
    // provider's answer. Nothing happens when the host is not installed.
    fun openHost(activity: SettingsActivity) {
        val launch = activity.packageManager.getLaunchIntentForPackage(Settings.HOST_PACKAGE) ?: return
        activity.startActivity(launch.putExtra(Settings.EXTRA_SYNC_SETTINGS, Settings.pack(Settings.snapshot(activity))))
    }

    // Opens the system's app info screen of the host.
    fun openHostInfo(activity: SettingsActivity) {
        activity.startActivity(
            Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", Settings.HOST_PACKAGE, null)),
        )
    }
}
