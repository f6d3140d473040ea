/*
 * Xposed before-hook that fills a null first argument with a copy of the Bundle held in
 * follow.restoreState, leaving non-null arguments untouched.
 */
package io.github.jalvator.dtc

import android.os.Bundle

import de.robv.android.xposed.XC_MethodHook

internal class MainStateRestoreHook(private val follow: SystemThemeFollow) : XC_MethodHook() {
  override fun beforeHookedMethod(param: MethodHookParam) {
    // Nothing happens when no Bundle is stored.
    val saved = follow.restoreState.get() as? Bundle ?: return
    if (param.args[0] == null) {
      param.args[0] = Bundle(saved)
    }
  }
}
