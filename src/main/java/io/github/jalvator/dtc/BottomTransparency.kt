package io.github.jalvator.dtc

import android.graphics.drawable.Drawable
import android.view.View
import de.robv.android.xposed.XC_MethodHook
import de.robv.android.xposed.XposedBridge

/**
 * Clears the bottom tab bar's background and keeps the bottom spacer hidden
 * while the bottom setting is enabled.
 */
class BottomTransparency(
    private val scan: Queries.Scan,
    private val loader: ClassLoader,
    private val settings: Settings.Host,
) {
    fun install() {
        // Both lookups must succeed before anything is hooked, so a missing target leaves the app
        // untouched rather than half changed.
        val bottomTab = scan.optional("bottom-tab-bar", loader) ?: run {
            XposedBridge.log("$TAG bottom clear: tab bar not found"); return
        }
        val setSpaceVisibility = scan.optional("bottom-space", loader) ?: run {
            XposedBridge.log("$TAG bottom clear: spacer not found"); return
        }

        // Skip background changes on the tab bar so it stays transparent.
        val setBackground = bottomTab.declaringClass.declaredMethods
            .firstOrNull { it.name == "setBackground" && it.parameterTypes.contentEquals(arrayOf(Drawable::class.java)) }
        if (setBackground != null) {
            setBackground.isAccessible = true
            XposedBridge.hookMethod(setBackground, object : XC_MethodHook() {
                override fun beforeHookedMethod(param: MethodHookParam) {
                    // The setting is read on every call, so toggling it needs no reinstall;
                    // skipping the call keeps whatever background was already set.
                    if (settings.bottom()) param.setResult(null)
                }
            })
        }

        // Any call that would make the spacer something other than GONE hides it instead.
        setSpaceVisibility.isAccessible = true
        XposedBridge.hookMethod(setSpaceVisibility, object : XC_MethodHook() {
            override fun beforeHookedMethod(param: MethodHookParam) {
                if (!settings.bottom()) return
                val space = param.thisObject as? View ?: return
                // Calls that pass GONE, or no arguments, run normally. The nested visibility set
                // below passes GONE, so it goes through here instead of looping.
                if (param.args.isNotEmpty() && param.args[0] != View.GONE) {
                    space.visibility = View.GONE
                    param.setResult(null)
                }
            }
        })

        // Re-hide the spacer whenever its layout params are set again.
        val layoutParamsSetters = setSpaceVisibility.declaringClass.declaredMethods
            .filter { it.name == "setLayoutParams" && !it.isSynthetic && !it.isBridge }
        // Synthetic and bridge copies are filtered out, so each real overload gets only one hook.
        for (m in layoutParamsSetters) m.isAccessible = true
        for (m in layoutParamsSetters) {
            XposedBridge.hookMethod(m, object : XC_MethodHook() {
                override fun beforeHookedMethod(param: MethodHookParam) {
                    // The original call still runs afterwards; this only forces GONE first.
                    if (settings.bottom()) (param.thisObject as? View)?.visibility = View.GONE
                }
            })
        }

        XposedBridge.log("$TAG bottom clear: bar=${bottomTab.declaringClass.simpleName} space=${setSpaceVisibility.declaringClass.simpleName} bg=${setBackground != null}")
    }

    private companion object { const val TAG = "DTC" }
}
