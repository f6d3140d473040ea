/*
 * Tracks the night value to follow and plans when the delegate mode must be reapplied. While a
 * rebuild is in flight, observed values are queued and become `night` only in `finishRebuild`.
 * `plan` turns `night` into a `SystemThemeUpdate`, bumping `epoch` when an already-applied mode
 * changes or the preference changed.
 */
package io.github.jalvator.dtc

import android.content.res.Configuration

internal class SystemThemeState(initialUiMode: Int) {
    @Volatile
    var night: Int = SystemThemeModes.night(initialUiMode) ?: Configuration.UI_MODE_NIGHT_NO
        private set

    private var queuedNight: Int? = null
    var rebuilding = false
        private set

    var epoch = 0
        private set

    private var appliedMode = 0

    /**
     * Returns whether the value changed against the newest known one, counting a queued value.
     * Example: night is NO and a rebuild is running; observing YES queues it and returns true, and
     * observing YES again returns false.
     */
    fun observe(uiMode: Int): Boolean {
        val incoming = SystemThemeModes.night(uiMode) ?: return false
        val previous = queuedNight ?: night
        if (rebuilding) {
            queuedNight = incoming
        } else {
            night = incoming
        }
        return previous != incoming
    }

    fun beginRebuild() {
        // A second call before `finishRebuild` throws `IllegalStateException`.
        check(!rebuilding) { "theme rebuild already in flight" }
        rebuilding = true
    }

    fun finishRebuild() {
        queuedNight?.let { night = it }
        queuedNight = null
        rebuilding = false
    }

    fun mode(): Int = SystemThemeModes.delegateMode(night)

    fun plan(following: Boolean, nativeMode: Int, preferenceChanged: Boolean): SystemThemeUpdate? {
        // Resetting `appliedMode` to 0 makes the next followed plan apply without a rebuild.
        if (!following) {
            appliedMode = 0
            return null
        }
        if (rebuilding) return null
        val target = mode()
        // Returns null when the applied mode and the native mode already match the target and the
        // preference did not change.
        if (appliedMode == target && nativeMode == target && !preferenceChanged) return null
        // && binds before ||. Example: `appliedMode` 0 gives no rebuild, while an applied mode
        // different from the target gives a rebuild and `epoch` goes up.
        val rebuild = appliedMode != 0 && appliedMode != target ||
            preferenceChanged
        if (rebuild) epoch++
        appliedMode = target
        return SystemThemeUpdate(target, epoch, rebuild)
    }
}
