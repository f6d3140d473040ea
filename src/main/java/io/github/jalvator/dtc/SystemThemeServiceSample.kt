/*
 * Pairs a night-mode value with a label naming the source it came from.
 */
package io.github.jalvator.dtc

internal data class SystemThemeServiceSample(val night: Int, val source: String)
