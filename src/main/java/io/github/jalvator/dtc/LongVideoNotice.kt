/*
 * Shows a short toast on the resumed feed activity when a video item's duration reaches the
 * configured minute threshold. onAweme reads the feature options, gets the duration from the item
 * by reflection, and skips the first item this instance sees. The text comes from the module's own
 * string resource when it can be loaded, with a built-in fallback. The toast is posted to the main
 * looper when the call arrives on another thread.
 */
package io.github.jalvator.dtc

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import de.robv.android.xposed.XposedBridge
import java.lang.reflect.Field
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

internal class LongVideoNotice(
    private val settings: Settings.Host,
    private val tracker: ForegroundTracker,
) {
    /**
     * This flips to false on the first onAweme call that passes the enabled check, so only that
     * one item is never announced.
     */
    private val first = AtomicBoolean(true)
    private val main = Handler(Looper.getMainLooper())
    /**
     * Caches the duration field for the last item class seen; an item of another class triggers a
     * new lookup.
     */
    private var durationField: Field? = null
    private var durationOwner: Class<*>? = null

    fun onAweme(aweme: Any) {
        val options = settings.features()
        if (!options.longVideoEnabled) {
            XposedBridge.log("DTC long video ignored disabled")
            return
        }
        val duration = duration(aweme)
        val isFirst = first.getAndSet(false)
        // Example: 3 minutes gives 180000 ms, so a 179999 ms video stays silent.
        val threshold = options.longVideoMinutes * 60_000L
        XposedBridge.log("DTC long video candidate class=${aweme.javaClass.simpleName} duration=$duration threshold=$threshold first=$isFirst")
        if (isFirst || duration < threshold) return
        val activity = tracker.resumedFeed ?: run {
            XposedBridge.log("DTC long video skipped no resumed feed")
            return
        }
        val message = noticeText(activity, clockText(duration))
        // Rechecks the activity when the toast runs, because a posted call may run after the
        // activity has finished.
        val notify = {
            if (!activity.isFinishing && !activity.isDestroyed) {
                val result = runCatching {
                    Toast.makeText(activity.applicationContext, message, Toast.LENGTH_SHORT).show()
                }
                if (result.isSuccess) XposedBridge.log("DTC long video toast shown")
                result.exceptionOrNull()?.let { XposedBridge.log("DTC long video toast failed: $it") }
            }
        }
        if (Looper.myLooper() == Looper.getMainLooper()) notify() else main.post { notify() }
    }

    private fun noticeText(activity: Activity, duration: String): String = try {
        val remote = activity.createPackageContext(Settings.MODULE_PACKAGE, Context.CONTEXT_IGNORE_SECURITY)
        val id = remote.resources.getIdentifier("feature_long_video_notice", "string", Settings.MODULE_PACKAGE)
        if (id == 0) "请注意，本条视频长达 $duration！" else remote.getString(id, duration)
    } catch (_: Throwable) {
        "请注意，本条视频长达 $duration！"
    }

    /**
     * With no duration field anywhere in the class chain, falls back to a public no-argument
     * getDuration. Any failure, null or non-numeric result yields 0, which stays below any
     * positive threshold.
     */
    private fun duration(aweme: Any): Long = runCatching {
        val direct = durationField?.takeIf { durationOwner == aweme.javaClass } ?: findField(aweme.javaClass, "duration")?.also {
            durationField = it
            durationOwner = aweme.javaClass
        }
        when {
            direct != null -> (direct.get(aweme) as? Number)?.toLong() ?: 0L
            else -> aweme.javaClass.methods.firstOrNull { it.name == "getDuration" && it.parameterTypes.isEmpty() }
                ?.apply { isAccessible = true }
                ?.invoke(aweme)
                ?.let { if (it is Int) it.toLong() else it as? Long ?: 0L }
                ?: 0L
        }
    }.getOrDefault(0L)

    /**
     * Walks from the class up through its superclasses and returns the first declared field with
     * that name, made accessible.
     */
    private fun findField(owner: Class<*>?, name: String): Field? {
        var current = owner
        while (current != null) {
            try {
                return current.getDeclaredField(name).also { it.isAccessible = true }
            } catch (_: NoSuchFieldException) {
                current = current.superclass
            }
        }
        return null
    }

    /**
     * Example: 3725000 ms is 3725 s, shown as 1:02:05, while 125000 ms shows as 2:05. A negative
     * input counts as zero.
     */
    private fun clockText(millis: Long): String {
        val seconds = millis.coerceAtLeast(0L) / 1_000L
        val hours = seconds / 3_600L
        val minutes = seconds % 3_600L / 60L
        val rest = seconds % 60L
        return if (hours > 0) "%d:%02d:%02d".format(Locale.US, hours, minutes, rest)
        else "%d:%02d".format(Locale.US, minutes, rest)
    }
}
