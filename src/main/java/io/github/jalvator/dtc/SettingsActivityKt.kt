package io.github.jalvator.dtc

import android.content.Intent
import android.net.Uri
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
internal fun onSettingsPageAction() = Unit

// Shows the current delivery status in statusText.
internal fun onSettingsPageStatusAction(activity: SettingsActivity, statusText: MutableState<String>) {
    activity.setDelivery(activity.delivery.value)
    statusText.value = activity.statusText.value
}

// Runs the callback it is given.
internal fun onSettingsPageCallback(reportStatusLabel: () -> Unit) = reportStatusLabel()

// Route changes of the settings page: back to the main page, and to the licence page.
internal object SettingsPage18 {
    @Suppress("UNCHECKED_CAST")
    fun primaryStateAction(state: MutableState<*>): Any {
        (state as MutableState<String>).value = "main"
        return Unit
    }

    @Suppress("UNCHECKED_CAST")
    fun secondaryStateAction(state: MutableState<*>): Any {
        (state as MutableState<String>).value = "license"
        return Unit
    }
}

// Opens the page whose route is key.
internal object SettingsPage21 {
    fun runForKey(activity: SettingsActivity, key: String): Any {
        activity.route.value = key
        return Unit
    }
}

// Route changes to the two home menu pages.
internal object SettingsPageActions {
    @Suppress("UNCHECKED_CAST")
    fun onFirstAction(state: MutableState<*>) {
        (state as MutableState<String>).value = "top-menu"
    }

    @Suppress("UNCHECKED_CAST")
    fun onSecondAction(state: MutableState<*>) {
        (state as MutableState<String>).value = "bottom-menu"
    }
}

// The status section's buttons.
internal object SaveStatusCallbacks {
    // Starts the host with the current snapshot, which the host takes only if it equals the
    // provider's answer. Nothing happens when the host is not installed.
    fun saveStatusFirst(activity: SettingsActivity): Any {
        val launch = activity.packageManager.getLaunchIntentForPackage(Settings.HOST_PACKAGE) ?: return Unit
        activity.startActivity(launch.putExtra(Settings.EXTRA_SYNC_SETTINGS, Settings.pack(Settings.snapshot(activity))))
        return Unit
    }

    // Opens the system's app info screen of the host.
    fun saveStatusSecond(activity: SettingsActivity): Any {
        activity.startActivity(
            Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", Settings.HOST_PACKAGE, null)),
        )
        return Unit
    }
}
