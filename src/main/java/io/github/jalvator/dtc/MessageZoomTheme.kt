/*
 * Keeps the resources and theme of two host zoom wrapper classes in step with the current zoom
 * mode for the message scene. install hooks their constructors, getResources and getTheme. After
 * each successful call, prepare checks the wrapper's scene, syncs its resources once for each mode
 * change and rebases its theme. Applied modes are kept per wrapper and dropped when mode returns
 * null.
 */
package io.github.jalvator.dtc

import android.content.res.Resources
import androidx.core.content.res.ResourcesCompat
import de.robv.android.xposed.XC_MethodHook
import de.robv.android.xposed.XposedBridge
import de.robv.android.xposed.XposedHelpers
import java.lang.reflect.Field
import java.util.WeakHashMap

internal class MessageZoomTheme(
    private val loader: ClassLoader,
    private val mode: () -> Int?,
    private val syncResources: (Resources, Int) -> Unit,
    private val report: (String, Throwable) -> Unit,
    private val log: (String) -> Unit,
) {
    /**
     * Maps each wrapper to its last applied mode. Weak keys let collected wrappers drop out, and
     * every access is synchronized on the map.
     */
    private val applied = WeakHashMap<Any, Int>()
    /**
     * Marks the thread during an update so hooked getter calls made by the sync return at once
     * instead of re-entering prepare.
     */
    private val updating = ThreadLocal<Boolean>()
    private var logged = 0

    fun install() {
        listOf(
            "X.1c65" to listOf("LIZ", "LIZIZ", "LIZJ"),
            "com.ss.android.ugc.aweme.im.zoom.IMViewZoomProxyActivityWrapper" to listOf("b", "d", "e"),
        ).forEach { (holderName, names) ->
            val holder = XposedHelpers.findClass(holderName, loader)
            // Each names list gives, in order, the scene field, the raw resources field and the
            // raw theme field.
            val scene = holder.getDeclaredField(names[0]).apply { isAccessible = true }
            val rawResources = holder.getDeclaredField(names[1]).apply { isAccessible = true }
            val rawTheme = holder.getDeclaredField(names[2]).apply { isAccessible = true }
            // A holder whose fields have other types makes install throw before any of that
            // holder's hooks are placed.
            require(rawResources.type == Resources::class.java && rawTheme.type == Resources.Theme::class.java)
            val hook = object : XC_MethodHook() {
                override fun afterHookedMethod(param: MethodHookParam) {
                    if (!param.hasThrowable()) {
                        prepare(scene, rawResources, rawTheme, param.thisObject)
                    }
                }
            }
            XposedBridge.hookAllConstructors(holder, hook)
            XposedBridge.hookMethod(holder.getDeclaredMethod("getResources"), hook)
            XposedBridge.hookMethod(holder.getDeclaredMethod("getTheme"), hook)
        }
    }

    private fun prepare(scene: Field, rawResources: Field, rawTheme: Field, target: Any) {
        if (updating.get() == true) return
        if (mode() == null) {
            synchronized(applied) { applied.remove(target) }
            return
        }
        val name = scene.get(target)?.javaClass?.name
        if (name != MESSAGE_SCENE) return
        val resources = rawResources.get(target) as? Resources ?: return
        val theme = rawTheme.get(target) as? Resources.Theme ?: return
        updating.set(true)
        try {
            synchronized(applied) {
                val desired = mode()
                // Reads the mode again inside the lock. Only a change from the recorded mode
                // triggers a resync, so repeated getter calls cost one map lookup.
                if (desired != null && applied[target] != desired) {
                    applied[target] = desired
                    syncResources(resources, desired)
                    ResourcesCompat.ThemeCompat.rebase(theme)
                    // Logs only the first eight applied changes.
                    if (logged++ < 8) {
                        log("message zoom resources mode=$desired primary=${Integer.toHexString(resources.getColor(PRIMARY, theme))}")
                    }
                }
            }
        } catch (exception: Exception) {
            report("message zoom resources", exception)
        } finally {
            updating.remove()
        }
    }

    private companion object {
        const val MESSAGE_SCENE = "com.ss.android.ugc.aweme.im.zoom.ZoomUtils\$ZoomScene\$MessageTab"

        // Host color resource id used to log the applied primary color.
        const val PRIMARY = 2131100034
    }
}
