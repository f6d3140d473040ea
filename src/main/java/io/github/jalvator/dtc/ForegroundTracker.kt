package io.github.jalvator.dtc

import android.app.Activity
import java.lang.ref.WeakReference

internal class ForegroundTracker {
    @Volatile private var active = false
    @Volatile private var resumed: WeakReference<Activity>? = null

    fun resumed(activity: Activity) {
        resumed = WeakReference(activity)
        active = true
    }

    fun paused() {
        // The reference is kept, so get() may still return the activity after pause; resumedFeed
        // does not.
        active = false
    }

    fun get(): Activity? =
        resumed?.get()?.takeIf { !it.isFinishing && !it.isDestroyed }

    val resumedFeed: Activity?
        get() = if (active) get()?.takeIf(Screens::isFeed) else null
}
