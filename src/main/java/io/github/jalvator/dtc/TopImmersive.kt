package io.github.jalvator.dtc

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.View
import java.lang.ref.WeakReference
import java.util.WeakHashMap

/**
 * Hides the status bar and/or the navigation bar on feed screens, as hideStatusBar and
 * hideNavigationBar say. Only flags this class set are cleared again, when a switch is off or the
 * screen is not a feed; the host's own flags are left alone.
 */
@Suppress("DEPRECATION")
internal class TopImmersive {
    private val main = Handler(Looper.getMainLooper())
    // The flags set by this class on each activity's decor view; touched on the main thread only.
    private val applied = WeakHashMap<Activity, Int>()
    @Volatile private var resumed = WeakReference<Activity>(null)
    @Volatile private var settings: Settings.Host? = null

    fun apply(activity: Activity, settings: Settings.Host) {
        this.settings = settings
        resumed = WeakReference(activity)
        update(activity)
    }

    // A paused activity is left as it is until it resumes; refresh() no longer touches it.
    fun pause(activity: Activity) {
        if (resumed.get() === activity) resumed = WeakReference(null)
    }

    // Runs before each video play, which may come off the main thread: the host may have shown
    // the bars again meanwhile.
    fun refresh() {
        val activity = resumed.get() ?: return
        if (Looper.myLooper() == Looper.getMainLooper()) update(activity)
        else main.post { if (resumed.get() === activity) update(activity) }
    }

    private fun update(activity: Activity) {
        val options = settings?.features() ?: return
        val decor = activity.window?.decorView ?: return
        var wanted = 0
        if (Screens.isFeed(activity)) {
            if (options.hideStatusBar) wanted = wanted or View.SYSTEM_UI_FLAG_FULLSCREEN
            if (options.hideNavigationBar) wanted = wanted or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            // Sticky, so a swipe shows the bars only for a moment.
            if (wanted != 0) wanted = wanted or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
        val flags = decor.systemUiVisibility
        val ours = applied[activity] ?: 0
        // Flags the host had set itself before are not taken as ours.
        val next = (ours and wanted) or (wanted and flags.inv())
        val visibility = (flags and (ours and wanted.inv()).inv()) or wanted
        if (visibility != flags) decor.systemUiVisibility = visibility
        if (next == 0) applied.remove(activity) else applied[activity] = next
    }
}
