/*
 * Decides whether one touch, from down to up, was a mostly horizontal leftward swipe.
 */
package io.github.jalvator.dtc

import kotlin.math.abs

class ChatSwipeGesture {
    private var tracking = false
    private var startX = 0F
    private var startY = 0F

    fun down(x: Float, y: Float) {
        startX = x
        startY = y
        tracking = true
    }

    fun cancel() {
        tracking = false
    }

    /**
     * With width 1000, starting at x=900 and ending at x=600 gives deltaX 300, which exceeds 200;
     * vertical drift must then stay under 150. Rightward moves give a negative delta and fail.
     * Tracking is always cleared, so an up without a new down is rejected.
     */
    fun up(x: Float, y: Float, width: Int): Boolean {
        val deltaX = startX - x
        val accepted = tracking &&
            width > 0 &&
            deltaX > width * 0.20F &&
            abs(y - startY) < deltaX / 2F
        tracking = false
        return accepted
    }
}
