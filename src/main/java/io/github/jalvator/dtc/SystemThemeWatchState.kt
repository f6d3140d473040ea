/*
 * Bookkeeping for `SystemThemeServiceWatch`. Each resume and each active pause bumps `generation`,
 * which invalidates tokens handed out earlier. `inFlight` permits one `begin` at a time, and every
 * `begin` must be followed by one `finish`.
 */
package io.github.jalvator.dtc

internal class SystemThemeWatchState {
    var active = false
        private set
    private var generation = 0L
    private var inFlight = false

    fun resume(): Boolean {
        if (active) return false
        active = true
        generation++
        return true
    }

    fun pause() {
        if (active) generation++
        active = false
    }

    fun begin(): Long? {
        if (!active || inFlight) return null
        inFlight = true
        return generation
    }

    fun finish(token: Long): SystemThemeWatchResult {
        // Calling `finish` without a matching `begin` throws `IllegalStateException`.
        check(inFlight)
        inFlight = false
        return SystemThemeWatchResult(
            deliver = active && token == generation,
            resample = active && token != generation
        )
    }
}
