/*
 * Drives a clean-screen mode on feed activities. A double tap toggles armed; hidden records
 * whether the fader currently hides views. hideNow snapshots the foreground feed's view tree,
 * builds a plan from the danmaku and comment settings, adds any danmaku entrance views, and passes
 * the plan to the fader. Play, danmaku attach, foreground and comment-panel events re-run hideNow,
 * immediately and through delayed main-thread posts. Generation counters let only the newest batch
 * of delayed posts act. Leaving the feed disarms and restores.
 */
package io.github.jalvator.dtc

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import java.util.ArrayList
import java.util.concurrent.atomic.AtomicInteger

internal class CleanController(
    private val fader: ScreenFader,
    private val tracker: ForegroundTracker,
    private val settings: Settings.Host,
    private val clock: () -> Long = { System.nanoTime() / 1_000_000L }
) {
    // Volatile because callbacks may arrive off the main thread while the posted runnables read
    // these flags on it.
    @Volatile private var armed = false
    @Volatile private var hidden = false
    @Volatile private var commentPanelOpen = false
    @Volatile private var lastPlay = 0L
    @Volatile private var lastDanmakuAttach = 0L
    private val main = Handler(Looper.getMainLooper())
    private val commentGeneration = AtomicInteger()
    private val reapplyGeneration = AtomicInteger()

    // A second tap disarms and restores, even if reapply posts are still pending; those posts then
    // see armed false and do nothing.
    fun onDoubleTap() {
        armed = !armed
        if (armed) {
            hideNow()
            scheduleReapply()
        } else {
            hidden = false
            fader.restore()
        }
    }

    // Attach events arriving within ATTACH_THROTTLE_MS of the last handled one are ignored.
    internal fun onDanmakuAttached() {
        val options = settings.features()
        if (!options.keepDanmakuInClean &&
            !options.keepDanmakuInComments
        ) return
        if (!armed || !hidden) return
        val now = clock()
        // With a handled attach at 1000 ms, one at 1200 ms is ignored and one at 1250 ms is
        // handled.
        if (now - lastDanmakuAttach < ATTACH_THROTTLE_MS) return
        lastDanmakuAttach = now
        hideNow()
        scheduleReapply()
    }

    fun onPlay() {
        lastPlay = clock()
        main.post { if (armed) hideNow() }
        scheduleReapply()
    }

    fun onPause() {
        // Runs 150 ms after the pause and restores only if no play came within the previous 300
        // ms; a play 100 ms after the pause leaves the screen hidden.
        main.postDelayed({
            if (clock() - lastPlay < RESUME_WINDOW_MS) return@postDelayed
            if (armed && hidden) {
                hidden = false
                fader.restore()
            }
        }, SETTLE_MS)
    }

    fun onForegroundChanged(activity: Activity?) {
        // A null activity leaves every flag unchanged.
        if (activity == null) return
        if (!Screens.isFeed(activity)) {
            armed = false
            hidden = false
            fader.restore()
            return
        }
        if (armed && hidden) {
            hideNow()
            scheduleReapply()
        }
    }

    fun onCommentChanged(open: Boolean) {
        commentPanelOpen = open
        val generation = commentGeneration.incrementAndGet()
        val rescan = Runnable {
            if (
                armed &&
                hidden &&
                settings.features().keepDanmakuInComments
            ) hideNow()
        }
        // On the main thread the first rescan runs at once; from other threads it is posted.
        if (Looper.myLooper() == Looper.getMainLooper()) rescan.run() else main.post(rescan)
        // The 0 ms entry is covered by the immediate run, so only the 180 ms and 400 ms rescans
        // are posted, and each runs only if no newer comment change occurred.
        COMMENT_RESCAN_DELAYS.drop(1).forEach { delay ->
            main.postDelayed({
                if (generation == commentGeneration.get()) rescan.run()
            }, delay)
        }
    }

    internal val isHidden: Boolean get() = hidden

    private fun hideNow() {
        val activity = tracker.get() ?: return
        if (!Screens.isFeed(activity)) return
        // hidden is set only once an activity and root exist, so an early return leaves it
        // unchanged.
        val root = activity.window?.decorView?.rootView ?: return
        hidden = true
        val base = planCleanScreenWithCommentState(
            snapshotOf(root),
            settings.features().keepDanmakuInClean,
            settings.features().keepDanmakuInComments,
            commentPanelOpen
        )
        // Views with the danmaku entrance id are hidden in addition to the plan.
        val entrances = findDanmakuEntrances(root)
        // Entrance views are appended without removing any duplicates already in the plan.
        val plan = if (entrances.isEmpty()) base
            else CleanPlan(base.views + entrances)
        fader.hide(plan)
    }

    private fun findDanmakuEntrances(root: View): List<View> {
        val hits = ArrayList<View>()
        fun visit(view: View) {
            if (view.id == DANMAKU_ENTRANCE_ID) hits.add(view)
            if (view is ViewGroup) for (i in 0 until view.childCount) visit(view.getChildAt(i))
        }
        visit(root)
        return hits
    }

    private fun scheduleReapply() {
        // Each call supersedes earlier pending reapplies; a call at t reapplies at t+150, t+400
        // and t+1000 while still armed and hidden.
        val generation = reapplyGeneration.incrementAndGet()
        REAPPLY_DELAYS.forEach { delay ->
            main.postDelayed({
                if (generation == reapplyGeneration.get() && armed && hidden) hideNow()
            }, delay)
        }
    }

    private companion object {
        val COMMENT_RESCAN_DELAYS = listOf(0L, 180L, 400L)
        val REAPPLY_DELAYS = listOf(150L, 400L, 1000L)

        const val SETTLE_MS = 150L
        const val RESUME_WINDOW_MS = 300L
        const val ATTACH_THROTTLE_MS = 250L

        const val DANMAKU_ENTRANCE_ID = R.id.fj7
    }
}
