/*
 * Wraps SystemThemeFollow.syncMessageResources as a function value, passing the Resources and mode
 * integer straight through.
 */
package io.github.jalvator.dtc

import android.content.res.Resources

internal class BusinessColorsSyncResources(private val follow: SystemThemeFollow) : (Resources, Int) -> Unit {
  override fun invoke(resources: Resources, mode: Int) {
    follow.syncMessageResources(resources, mode)
  }
}
