/*
 * Hooks two feed callbacks that the scan finds under the keys aweme-changed and pager-select, but
 * only when opacity or the long-video notice is enabled at install time. After each callback,
 * opacity is told of the change if it is enabled. The current item is then taken from the first
 * argument, or, for a page index, from the pager's adapter, and passed to deliver. deliver reads
 * the item's id and forwards the item to the long-video notice, skipping an id equal to the last
 * one seen by either callback.
 */
package io.github.jalvator.dtc

import de.robv.android.xposed.XC_MethodHook
import de.robv.android.xposed.XposedBridge
import java.util.Locale
import java.util.concurrent.atomic.AtomicReference

internal class VideoChangeDispatcher(
    private val scan: Queries.Scan,
    private val loader: ClassLoader,
    private val settings: Settings.Host,
    private val opacity: ControlOpacity,
    private val longVideo: LongVideoNotice,
) {
    private val lastId = AtomicReference<String?>()

    fun install() {
        val options = settings.features()
        if (!options.opacityEnabled && !options.longVideoEnabled) return
        install("aweme-changed")
        install("pager-select")
    }

    /**
     * A missing target or a failure to hook is logged and swallowed, so one key failing still
     * leaves the other installed.
     */
    private fun install(key: String) {
        try {
            val method = scan.optional(key, loader) ?: error("target not found")
            XposedBridge.hookMethod(method, object : XC_MethodHook() {
                override fun afterHookedMethod(param: MethodHookParam) {
                    if (param.hasThrowable()) {
                        XposedBridge.log("DTC feed change callback threw key=$key")
                        return
                    }
                    XposedBridge.log("DTC feed change callback key=$key args=${param.args.size}")
                    // Opacity is notified even when no item can be resolved.
                    if (settings.features().opacityEnabled) opacity.changed()
                    val aweme = if (key == "aweme-changed") {
                        param.args.firstOrNull()
                    } else {
                        val index = param.args.firstOrNull() as? Int
                        // For pager-select the first argument is taken as the page index; a first
                        // argument that is not an Int yields no item.
                        if (index != null) itemAt(param.thisObject, index) else null
                    }
                    XposedBridge.log("DTC feed change candidate key=$key class=${aweme?.javaClass?.name ?: "null"}")
                    if (aweme != null) deliver(aweme)
                }
            })
            XposedBridge.log("DTC feed change installed $key")
        } catch (error: Throwable) {
            XposedBridge.log("DTC feed change unavailable $key: $error")
        }
    }

    private fun deliver(aweme: Any) {
        val id = stringMember(aweme, "aid") ?: stringMember(aweme, "aweme_id")
        XposedBridge.log("DTC feed change deliver class=${aweme.javaClass.simpleName} hasId=${id != null}")
        // lastId is shared by both hooks, so when both fire for the same item only the first one
        // delivers. An item with no id always delivers and leaves lastId unchanged.
        if (id != null && lastId.getAndSet(id) == id) {
            XposedBridge.log("DTC feed change duplicate skipped")
            return
        }
        longVideo.onAweme(aweme)
    }

    private fun itemAt(pager: Any?, index: Int): Any? {
        if (pager == null) return null
        return runCatching {
            // Public methods are matched by name alone, so any parameterless getAdapter on the
            // pager's class or its supertypes qualifies; any reflective failure gives null.
            val getAdapter = pager.javaClass.methods.firstOrNull { it.name == "getAdapter" && it.parameterTypes.isEmpty() }
                ?: return@runCatching null
            getAdapter.isAccessible = true
            val adapter = getAdapter.invoke(pager) ?: return@runCatching null
            val getItem = adapter.javaClass.methods.firstOrNull {
                it.name == "getItem" && it.parameterTypes.contentEquals(arrayOf(Int::class.javaPrimitiveType!!))
            } ?: return@runCatching null
            getItem.isAccessible = true
            getItem.invoke(adapter, index)
        }.getOrNull()
    }

    // Looks for a declared field up the class chain first, then falls back to a public getter.
    private fun stringMember(value: Any, name: String): String? {
        // A matching field that does not hold a String yields null without trying the getter, and
        // any error other than a missing field also returns null.
        generateSequence<Class<*>>(value.javaClass) { it.superclass }.forEach { owner ->
            try {
                val field = owner.getDeclaredField(name)
                field.isAccessible = true
                return field.get(value) as? String
            } catch (e: NoSuchFieldException) {
            } catch (e: Throwable) {
                return null
            }
        }
        return runCatching {
            // For aweme_id the accessor becomes getAweme_id, because only the first character is
            // uppercased.
            val accessor = "get" + name.replaceFirstChar { it.uppercase(Locale.ROOT) }
            // This return null exits stringMember directly from inside runCatching's inline
            // lambda.
            val method = value.javaClass.methods.firstOrNull { it.name == accessor && it.parameterTypes.isEmpty() } ?: return null
            method.isAccessible = true
            method.invoke(value) as? String
        }.getOrNull()
    }
}
