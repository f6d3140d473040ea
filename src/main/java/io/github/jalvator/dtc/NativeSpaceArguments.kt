/*
 * Holds the argument positions of the adaptation constructor and zeroes the selected height
 * arguments in place, leaving arrays of any other length or type untouched.
 */
package io.github.jalvator.dtc

object NativeSpaceArguments {
    const val TOP_HEIGHT = 7
    const val BOTTOM_HEIGHT = 8
    const val PARAMETER_COUNT = 13

    // Zeroes the requested space heights in the adaptation constructor's arguments; returns whether any changed.
    fun rewrite(args: Array<Any?>, top: Boolean, bottom: Boolean): Boolean {
        // A wrongly shaped array, e.g. one with 12 elements, is left unchanged and reported as
        // unchanged.
        if (args.size != PARAMETER_COUNT) return false
        if (args[TOP_HEIGHT] !is Int || args[BOTTOM_HEIGHT] !is Int) return false
        var changed = false
        // A height that is already 0 does not count as a change, so the result is false when both
        // requested heights were already zero.
        if (top && args[TOP_HEIGHT] != 0) {
            args[TOP_HEIGHT] = 0
            changed = true
        }
        if (bottom && args[BOTTOM_HEIGHT] != 0) {
            args[BOTTOM_HEIGHT] = 0
            changed = true
        }
        return changed
    }
}
