/*
 * Wraps SystemThemeFollow.following() as a no-argument Boolean function value for callers.
 */
package io.github.jalvator.dtc

internal class BusinessColorsFollowing(private val follow: SystemThemeFollow) : () -> Boolean {
  override fun invoke(): Boolean =
    follow.following()
}
