/*
 * Wraps SystemThemeFollow.report as a two-argument function value, passing message and throwable
 * unchanged.
 */
package io.github.jalvator.dtc

internal class BusinessColorsReport(private val follow: SystemThemeFollow) : (String, Throwable) -> Unit {
  override fun invoke(message: String, throwable: Throwable) {
    follow.report(message, throwable)
  }
}
