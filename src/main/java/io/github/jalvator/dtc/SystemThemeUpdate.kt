/*
 * Output of `SystemThemeState.plan`: the mode to apply, the epoch after any bump, and whether a
 * rebuild is required.
 */
package io.github.jalvator.dtc

internal data class SystemThemeUpdate(
    val mode: Int,
    val epoch: Int,
    val rebuild: Boolean
)
