/*
 * Decides when the next message scan should run. request marks work as pending, delay returns how
 * long to wait or null when nothing is due, and consumed records a finished scan. After close,
 * requests are ignored and delay always returns null.
 */
package io.github.jalvator.dtc

internal class MessageRefreshState(private val interval: Long = 120L) {
    private var dirty = true
    private var urgent = true
    private var lastScan: Long? = null
    private var lastMode: Int? = null
    private var closed = false

    fun request(immediate: Boolean = false) {
        if (closed) return
        dirty = true
        urgent = urgent || immediate
    }

    /**
     * Example with interval 120: after a scan at 1000 in the same mode, now 1050 gives 70. A new
     * mode, an urgent request or no scan yet gives 0.
     */
    fun delay(now: Long, mode: Int): Long? {
        if (closed) return null
        val previousMode = lastMode
        if (previousMode == null || mode != previousMode || urgent) return 0L
        if (!dirty) return null
        return ((lastScan ?: now) + interval - now).coerceAtLeast(0L)
    }

    fun consumed(now: Long, mode: Int) {
        dirty = false
        urgent = false
        lastScan = now
        lastMode = mode
    }

    fun close() {
        closed = true
        dirty = false
        urgent = false
    }
}
