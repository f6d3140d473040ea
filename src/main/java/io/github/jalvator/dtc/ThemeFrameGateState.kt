/*
 * Decides when the first-frame gate releases and why. `outcome` stays `WAITING` until the first
 * release reason is recorded and never changes after that. Two ready frames in a row give `READY`,
 * an invalid frame gives `CANCELLED`, and reaching the timeout gives `TIMED_OUT`.
 */
package io.github.jalvator.dtc

internal class ThemeFrameGateState(
    private val started: Long,
    private val timeout: Long
) {
    var outcome = ThemeFrameOutcome.WAITING
        private set

    private var stableFrames = 0

    init {
        require(timeout > 0L)
    }

    fun beforeDraw(
        now: Long,
        valid: Boolean,
        targetReady: Boolean
    ): Boolean {
        if (outcome != ThemeFrameOutcome.WAITING) return true
        if (!valid) return release(ThemeFrameOutcome.CANCELLED)
        // Elapsed time is measured from the start time given at construction, so the check fires
        // once `now` is at least `started` plus `timeout`.
        if (now - started >= timeout) return release(ThemeFrameOutcome.TIMED_OUT)
        // Example: ready then ready releases on the second frame, while ready, not ready, ready
        // starts the count over at 1.
        stableFrames = if (targetReady) stableFrames + 1 else 0
        return if (stableFrames >= 2) release(ThemeFrameOutcome.READY) else false
    }

    /**
     * Later reasons are ignored. The method always returns true, so callers can return its result
     * as the release signal.
     */
    fun release(reason: ThemeFrameOutcome): Boolean {
        require(reason != ThemeFrameOutcome.WAITING)
        if (outcome == ThemeFrameOutcome.WAITING) outcome = reason
        return true
    }
}
