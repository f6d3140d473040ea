/*
 * Decides which uiMode source may update SystemThemeState. Service samples always do. Framework
 * events count only while no service sample is held. Fallback values count only when neither has
 * been seen.
 */
package io.github.jalvator.dtc

internal class SystemThemeInput(private val state: SystemThemeState) {
  var hasServiceSample = false
    private set
  var hasFrameworkEvent = false
    private set

  fun service(uiMode: Int): Boolean {
    // Undefined night bits are rejected here and leave both flags unchanged.
    if (SystemThemeModes.night(uiMode) == null) return false
    hasServiceSample = true
    return state.observe(uiMode)
  }

  fun serviceUnavailable() {
    // Clearing the flag lets framework events, and fallback if none arrived, drive the state
    // again.
    hasServiceSample = false
  }

  fun framework(uiMode: Int): Boolean {
    if (SystemThemeModes.night(uiMode) == null) return false
    hasFrameworkEvent = true
    return !hasServiceSample && state.observe(uiMode)
  }

  fun fallback(uiMode: Int): Boolean =
    !hasServiceSample && !hasFrameworkEvent && state.observe(uiMode)
}
