/*
 * Wraps SystemThemeFollow.observeService as a function value, passing a possibly null service
 * sample through.
 */
package io.github.jalvator.dtc

internal class StartObserveService(private val follow: SystemThemeFollow) : (SystemThemeServiceSample?) -> Unit {
  override fun invoke(sample: SystemThemeServiceSample?) {
    follow.observeService(sample)
  }
}
