/*
 * Wraps SystemThemeFollow.log as a String function value, passing each message unchanged.
 */
package io.github.jalvator.dtc

internal class RestoreLog(private val follow: SystemThemeFollow) : (String) -> Unit {
  override fun invoke(message: String) {
    follow.log(message)
  }
}
