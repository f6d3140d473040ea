/*
 * Pure time checks: arm sets a deadline when the same object appears twice, and allows checks a
 * timestamp against that deadline.
 */
package io.github.jalvator.dtc

object ResumeGate {
    fun allows(armedUntil: Long, now: Long, enabled: Boolean): Boolean =
        enabled && armedUntil != 0L && now <= armedUntil

    /**
     * Uses identity (===); null, a different object or a disabled flag returns 0, which allows
     * always rejects. For example, now 1000 and window 500 give 1500, allowed through 1500
     * inclusive.
     */
    fun arm(
        previous: Any?,
        current: Any?,
        now: Long,
        enabled: Boolean,
        window: Long,
    ): Long = if (enabled && previous != null && previous === current) now + window else 0
}
