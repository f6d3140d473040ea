package io.github.jalvator.dtc

/** State of the first-frame gate and, once released, the reason for it. */
internal enum class ThemeFrameOutcome {
    /**
     * Release never sets this value, so the outcome stays WAITING only until the gate releases.
     */
    WAITING,
    READY,
    TIMED_OUT,
    CANCELLED
}
