/*
 * Pauses the feed panel when the player reports a status equal to COMPLETED, by hooking its
 * player-event callback and calling the scan-matched pause method with true. install first
 * resolves and checks every class and method, and it hooks only if all of those checks pass. Any
 * failure produces one log line and no hook. The pauseCompleted flag is read on each event, so
 * clearing it leaves the hook in place but idle.
 */
package io.github.jalvator.dtc

import de.robv.android.xposed.XC_MethodHook
import de.robv.android.xposed.XposedBridge
import de.robv.android.xposed.XposedHelpers
import java.lang.reflect.Modifier

class PlaybackCompletion(
    private val scan: Queries.Scan,
    private val loader: ClassLoader,
    private val settings: Settings.Host,
) {
    fun install() {
        runCatching {
            val panel = XposedHelpers.findClass(PANEL, loader)
            val status = XposedHelpers.findClass(STATUS, loader)
            val panelMethod = panel.getDeclaredMethod("onVideoPlayerEvent", status)
            // The method must be declared on the panel class or a supertype, which
            // isAssignableFrom checks below, so that it can be invoked on the hooked instance.
            val pauseMethod = scan.optional("pause", loader)
                ?: error("handlePause(boolean) query unavailable")
            val statusMethod = status.getDeclaredMethod("getStatus")
            // A failed require throws into the surrounding runCatching, so nothing gets hooked.
            require(
                pauseMethod.returnType == Void.TYPE &&
                    pauseMethod.parameterTypes.contentEquals(arrayOf(Boolean::class.javaPrimitiveType)) &&
                    pauseMethod.declaringClass.isAssignableFrom(panel)
            ) { "unexpected panel pause method" }
            require(panelMethod.returnType == Void.TYPE && !Modifier.isStatic(panelMethod.modifiers)) {
                "unexpected player event"
            }
            require(statusMethod.returnType == Int::class.javaPrimitiveType) {
                "unexpected player status"
            }
            // Lets the reflective calls reach members that are not public.
            panelMethod.isAccessible = true
            pauseMethod.isAccessible = true
            statusMethod.isAccessible = true
            XposedBridge.hookMethod(panelMethod, object : XC_MethodHook() {
                override fun afterHookedMethod(param: MethodHookParam) {
                    if (param.hasThrowable() || !settings.features.pauseCompleted) return
                    val state = param.args.firstOrNull() ?: return
                    // A status that fails to read or is not an Int counts as no event.
                    val value = runCatching { statusMethod.invoke(state) as? Int }.getOrNull() ?: return
                    if (value != COMPLETED) return
                    val target = param.thisObject ?: return
                    // Failures are caught and logged so they never propagate into the host
                    // callback.
                    val result = runCatching { pauseMethod.invoke(target, true) }
                    if (result.isSuccess) XposedBridge.log("DTC completion pause invoked")
                    result.exceptionOrNull()?.let {
                        XposedBridge.log("DTC completion pause failed: $it")
                    }
                }
            })
            XposedBridge.log("DTC completion pause installed ${panel.name}#${panelMethod.name}")
        }.onFailure { XposedBridge.log("DTC completion pause unavailable: $it") }
    }

    private companion object {
        const val PANEL = "com.ss.android.ugc.aweme.feed.panel.BaseListFragmentPanel"
        const val STATUS = "com.ss.android.ugc.aweme.shortvideo.event.VideoPlayerStatus"
        const val COMPLETED = 7
    }
}
