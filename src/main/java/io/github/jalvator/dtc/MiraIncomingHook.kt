/*
 * Xposed before-hook that replaces the incoming Configuration argument with follow.corrected(),
 * but only for calls on instances of the wrapper class while following is active. Unless resources
 * are being applied, it first passes the original uiMode to observeFallback on the main thread.
 */
package io.github.jalvator.dtc

import android.content.res.Configuration
import android.os.Looper

import de.robv.android.xposed.XC_MethodHook

internal class MiraIncomingHook(
  private val wrapper: Class<*>,
  private val follow: SystemThemeFollow
) : XC_MethodHook() {
  override fun beforeHookedMethod(param: MethodHookParam) {
    if (!wrapper.isInstance(param.thisObject)) return
    if (!follow.following()) return
    val configuration = param.args.firstOrNull() as? Configuration ?: return
    if (!follow.applyingResources) {
      // Capture the incoming mode before the argument is replaced below
      val uiMode = configuration.uiMode
      if (Looper.myLooper() == Looper.getMainLooper()) {
        follow.observeFallback(uiMode, "mira-incoming")
      } else {
        follow.main.post { follow.observeFallback(uiMode, "mira-incoming") }
      }
    }
    param.args[0] = follow.corrected(configuration)
  }
}
