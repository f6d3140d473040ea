/*
 * Holds back drawing of an activity's window after a theme change until the new theme has been
 * seen on two pre-draw passes in a row. A pre-draw listener on the decor view cancels each draw
 * while waiting and asks for another frame, and a 2.5 s timeout forces release.
 * `ThemeFrameGateState` makes the decision. `finish` runs its teardown once, removing the timeout
 * and the listener, and reports the outcome with the activity, or null if it was collected,
 * through `ended`.
 */
package io.github.jalvator.dtc

import android.app.Activity
import android.os.Handler
import android.os.SystemClock
import android.view.View
import android.view.ViewTreeObserver
import java.lang.ref.WeakReference

internal class ThemeFirstFrameGate(
    activity: Activity,
    val epoch: Int,
    private val main: Handler,
    private val valid: (Activity) -> Boolean,
    private val targetReady: (Activity) -> Boolean,
    private val ended: (Activity?, ThemeFrameOutcome) -> Unit
) {
    /**
     * Weak references do not keep a destroyed activity or its views from being collected.
     */
    private val owner = WeakReference(activity)
    private val root = WeakReference<View>(activity.window.decorView)
    /**
     * The observer held at construction can differ from the decor view's later observer, so
     * `finish` removes the listener from both.
     */
    private val initialObserver = WeakReference(
        activity.window.decorView.viewTreeObserver
    )
    private val state = ThemeFrameGateState(SystemClock.uptimeMillis(), TIMEOUT_MS)
    private var closed = false

    private val timeout = Runnable { finish(ThemeFrameOutcome.TIMED_OUT) }
    private val listener = ViewTreeObserver.OnPreDrawListener { beforeDraw() }

    init {
        activity.window.decorView.viewTreeObserver.addOnPreDrawListener(listener)
        main.postDelayed(timeout, TIMEOUT_MS)
    }

    fun holding(): Boolean = !closed

    fun cancel() {
        finish(ThemeFrameOutcome.CANCELLED)
    }

    private fun beforeDraw(): Boolean {
        if (closed) return true
        val activity = owner.get()
        // Exceptions from `valid` or `targetReady` cancel the gate instead of escaping into the
        // draw pass.
        val release = try {
            val usable = activity != null &&
                !activity.isDestroyed &&
                !activity.isFinishing &&
                valid(activity)
            state.beforeDraw(
                now = SystemClock.uptimeMillis(),
                valid = usable,
                targetReady = usable && targetReady(activity!!)
            )
        } catch (error: Exception) {
            state.release(ThemeFrameOutcome.CANCELLED)
        }
        if (release) {
            finish(state.outcome)
        } else {
            // While waiting, the cancelled draw is followed by a request for another frame, so
            // pre-draw runs again.
            root.get()?.postInvalidateOnAnimation()
        }
        // True lets this frame draw; false cancels it.
        return release
    }

    private fun finish(reason: ThemeFrameOutcome) {
        // Timeout, cancel and pre-draw can all reach here; only the first call does any work.
        if (closed) return
        closed = true
        state.release(reason)
        main.removeCallbacks(timeout)
        val originalObserver = initialObserver.get()
        if (originalObserver?.isAlive == true) {
            originalObserver.removeOnPreDrawListener(listener)
        }
        val currentRoot = root.get()
        val currentObserver = currentRoot?.viewTreeObserver
        if (currentObserver !== originalObserver &&
            currentObserver?.isAlive == true
        ) {
            currentObserver.removeOnPreDrawListener(listener)
        }
        // Requests a frame after release, because after a timeout or cancel no draw may be
        // pending.
        currentRoot?.postInvalidateOnAnimation()
        ended(owner.get(), state.outcome)
    }

    private companion object {
        const val TIMEOUT_MS = 2_500L
    }
}
