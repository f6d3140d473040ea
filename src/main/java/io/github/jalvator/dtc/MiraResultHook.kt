/*
 * Xposed after-hook that swaps a wrapper instance's returned Configuration for follow.corrected().
 * Calls that threw and calls made while not following are skipped.
 */
package io.github.jalvator.dtc

import android.content.res.Configuration

import de.robv.android.xposed.XC_MethodHook

internal class MiraResultHook(
  private val wrapper: Class<*>,
  private val follow: SystemThemeFollow
) : XC_MethodHook() {
  override fun afterHookedMethod(param: MethodHookParam) {
    if (!wrapper.isInstance(param.thisObject) || param.hasThrowable()) return
    if (!follow.following()) return
    val configuration = param.result as? Configuration ?: return
    val night = SystemThemeModes.night(configuration.uiMode)
    // A result whose night bits already match the state is kept. A result with undefined night
    // bits (null) is still corrected.
    if (night != null && night == follow.state.night) {
      return
    }
    param.result = follow.corrected(configuration)
  }
}
