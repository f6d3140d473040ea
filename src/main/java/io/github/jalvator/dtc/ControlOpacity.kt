/*
 * Fades control areas of feed activities to the opacity set for each region. resumed attaches a
 * global-layout listener to the feed activity's decor view, and both layout passes and changed
 * schedule sweeps that snapshot the view tree, plan the top, bottom and right regions and apply
 * them through fader. A generation counter cancels any pending sweep once it is superseded or the
 * activity pauses.
 */
package io.github.jalvator.dtc

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.ViewTreeObserver

internal class ControlOpacity(private val settings: Settings.Host, private val fader: ScreenFader) {
    private val main = Handler(Looper.getMainLooper())
    private var activity: Activity? = null
    /**
     * Each increment invalidates every sweep already posted, because a sweep runs only if its
     * captured value still matches.
     */
    private var generation = 0
    private var pendingLayout = false
    /**
     * Coalesces a burst of layout passes into one sweep, run 100 ms after the first pass of the
     * burst.
     */
    private val listener = ViewTreeObserver.OnGlobalLayoutListener {
        if (!pendingLayout) {
            pendingLayout = true
            val next = generation
            main.postDelayed({ pendingLayout = false; if (next == generation) sweep() }, 100)
        }
    }

    fun resumed(next: Activity) {
        if (activity !== next) {
            activity?.let { paused(it) }
            // Returning here leaves no activity tracked, so later sweeps exit early.
            if (!settings.features().opacityEnabled || !Screens.isFeed(next)) return
            activity = next
            next.window.decorView.viewTreeObserver.addOnGlobalLayoutListener(listener)
        }
        changed()
    }

    fun paused(previous: Activity) {
        if (activity !== previous) return
        previous.window.decorView.viewTreeObserver.let {
            if (it.isAlive) it.removeOnGlobalLayoutListener(listener)
        }
        activity = null
        generation++
        fader.restoreOpacity()
    }

    fun changed() {
        main.post {
            val next = ++generation
            // Several sweeps, the last at 1500 ms, catch views that settle late; a newer changed
            // or a pause cancels them all.
            for (delay in listOf(0L, 300, 800, 1500)) {
                main.postDelayed({ if (next == generation) sweep() }, delay)
            }
        }
    }

    private fun sweep() {
        val host = activity ?: return
        if (host.isFinishing || host.isDestroyed) return
        val options = settings.features()
        if (!options.opacityEnabled) return
        val root = host.window.decorView.rootView
        val plan = planOpacity(snapshotOf(root))
        fader.restoreOpacity()
        // 100 means no fade and passes null; 40 passes 0.4f.
        fader.opacity(plan.top, if (options.opacityTop == 100) null else options.opacityTop / 100f)
        fader.opacity(plan.bottom, if (options.opacityBottom == 100) null else options.opacityBottom / 100f)
        fader.opacity(plan.right, if (options.opacityRight == 100) null else options.opacityRight / 100f)
    }
}
