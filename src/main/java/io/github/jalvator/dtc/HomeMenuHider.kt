package io.github.jalvator.dtc

import de.robv.android.xposed.XC_MethodHook
import de.robv.android.xposed.XposedBridge
import de.robv.android.xposed.XposedHelpers
import java.lang.reflect.Modifier

internal class HomeMenuHider(
    private val loader: ClassLoader,
    private val settings: Settings.Host,
) {
    /**
     * Each class and method pair is hooked separately, so one lookup failure does not block the
     * others.
     */
    fun install() {
        install("X.0ZSS", "LJJJJ", top = false)
        install("X.0ZSS", "LLJI", top = true)
        install("X.0ZST", "LJJJJ", top = false)
        install("X.0ZST", "LLJI", top = true)
    }

    private fun install(className: String, methodName: String, top: Boolean) {
        try {
            val method = XposedHelpers.findClass(className, loader).getDeclaredMethod(methodName)
            // The hook replaces the result with a filtered list, so the return type must accept a
            // List.
            require(List::class.java.isAssignableFrom(method.returnType)) { "not a List builder" }
            require(!Modifier.isStatic(method.modifiers)) { "unexpected static builder" }
            method.isAccessible = true
            XposedBridge.hookMethod(method, object : XC_MethodHook() {
                override fun afterHookedMethod(param: MethodHookParam) {
                    // When the builder threw, its exception is left in place.
                    if (param.hasThrowable()) return
                    val options = settings.features
                    val targets = if (top) options.hiddenTop else options.hiddenBottom
                    // Skips when this menu's toggle is off or there is nothing to hide.
                    if (!(if (top) options.hideTop else options.hideBottom) || targets.isEmpty()) return
                    val original = param.result as? List<*> ?: return
                    // Filters only non-empty lists made entirely of strings; other contents are
                    // returned unchanged.
                    if (original.isEmpty() || original.any { it !is String }) return
                    val filtered = MenuRules.filter(original, targets)
                    // List equality compares elements, so the result is replaced only when
                    // filtering removed something.
                    if (filtered != original) param.result = filtered
                }
            })
            XposedBridge.log("DTC menu installed ${if (top) "top" else "bottom"} $className#$methodName")
        } catch (t: Throwable) {
            XposedBridge.log("DTC menu unavailable $className#$methodName: $t")
        }
    }
}
