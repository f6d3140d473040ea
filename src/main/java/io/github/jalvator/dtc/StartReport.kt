/*
 * Wraps SystemThemeFollow.report as a function value, passing message and throwable through
 * unchanged.
 */
package io.github.jalvator.dtc

internal class StartReport(private val follow: SystemThemeFollow) : (String, Throwable) -> Unit {
  override fun invoke(message: String, throwable: Throwable) {
    follow.report(message, throwable)
  }
}
