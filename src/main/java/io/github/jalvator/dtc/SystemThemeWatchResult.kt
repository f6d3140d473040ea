/*
 * Result of finishing a read: deliver it, or discard it and immediately read again.
 */
package io.github.jalvator.dtc

internal data class SystemThemeWatchResult(
    val deliver: Boolean,
    val resample: Boolean
)
