/*
 * Suppresses the host's resume call for a short window after the app returns to the foreground.
 * onBackground records the paused activity, and onForeground passes it with the new activity to
 * ResumeGate.arm to set armedUntil. The dispatch hook marks resume events (type 0) that
 * ResumeGate.allows. While a marked dispatch is running on a thread, that thread's depth counter
 * is positive and the hooked resume methods return without running. When a marked dispatch ends,
 * armedUntil is zeroed.
 */
package io.github.jalvator.dtc

import android.app.Activity
import android.os.SystemClock
import de.robv.android.xposed.XC_MethodHook
import de.robv.android.xposed.XposedBridge
import de.robv.android.xposed.XposedHelpers
import java.lang.ref.WeakReference
import java.lang.reflect.Field
import java.lang.reflect.Modifier

class BlockForegroundResume(private val loader: ClassLoader, private val settings: Settings.Host) {
    /**
     * Uptime deadline in ms. It is volatile because lifecycle callbacks write it and the dispatch
     * hook reads it.
     */
    @Volatile private var armedUntil = 0L
    /**
     * Held weakly so a finished activity is not kept alive. It is only set while blockResume is on
     * and is cleared on every foreground.
     */
    @Volatile private var paused = WeakReference<Activity>(null)
    /**
     * Per-thread nesting depth of marked dispatches. A nested marked dispatch raises it to 2, and
     * each exit lowers it, so resume calls stay blocked until the outermost dispatch exits.
     */
    private val suppressDepth = ThreadLocal.withInitial { 0 }

    fun onBackground(activity: Activity) {
        if (settings.features.blockResume) paused = WeakReference(activity)
    }

    fun onForeground(activity: Activity) {
        // Reading and then clearing means each background record is used by one foreground call
        // only; arm also gets the 1500 ms window and the current blockResume flag.
        val previous = paused.get()
        paused = WeakReference(null)
        armedUntil = ResumeGate.arm(
            previous,
            activity,
            SystemClock.uptimeMillis(),
            settings.features.blockResume,
            RESUME_WINDOW_MS
        )
    }

    fun install() {
        runCatching {
            val panel = XposedHelpers.findClass(PANEL, loader)
            val event = XposedHelpers.findClass(EVENT, loader)
            // Looked up by exact name and VideoEvent parameter; the checks below reject a
            // non-void, static or differently typed method before anything is hooked.
            val dispatch = panel.getDeclaredMethod("LLLIIL", event)
            val typeField = findField(event, "type")
            require(dispatch.returnType == Void.TYPE && dispatch.parameterTypes.contentEquals(arrayOf(event))) {
                "unexpected video event method"
            }
            require(typeField.type == Integer.TYPE) { "unexpected event type field" }
            require(!Modifier.isStatic(dispatch.modifiers)) { "unexpected static video event method" }
            dispatch.isAccessible = true
            typeField.isAccessible = true

            // Marks the dispatch of a resume event inside the armed window so nested resume calls can be dropped.
            XposedBridge.hookMethod(dispatch, object : XC_MethodHook() {
                override fun beforeHookedMethod(param: MethodHookParam) {
                    val item = param.args.firstOrNull() ?: return
                    if (ResumeGate.allows(
                            armedUntil,
                            SystemClock.uptimeMillis(),
                            settings.features.blockResume
                        ) && typeField.getInt(item) == RESUME_EVENT
                    ) {
                        // The extra flag pairs this increment with the decrement in
                        // afterHookedMethod, so only dispatches that were counted are uncounted.
                        suppressDepth.set((suppressDepth.get() ?: 0) + 1)
                        param.setObjectExtra(SUPPRESS_TOKEN, true)
                    }
                }

                override fun afterHookedMethod(param: MethodHookParam) {
                    if (param.getObjectExtra(SUPPRESS_TOKEN) != true) return
                    // The ThreadLocal is removed at depth 0 so the thread keeps no leftover value.
                    armedUntil = 0L
                    val depth = (suppressDepth.get() ?: 0) - 1
                    if (depth <= 0) suppressDepth.remove() else suppressDepth.set(depth)
                }
            })
            // If no resume owner can be hooked, this throws and the whole install logs as
            // unavailable, while the dispatch hook above stays installed.
            installResumeCall(XposedHelpers.findClass(AWEME, loader))
            XposedBridge.log("DTC playback resume blocker installed with event dispatch preserved")
        }.onFailure {
            XposedBridge.log("DTC playback resume blocker unavailable: $it")
        }
    }

    private fun installResumeCall(aweme: Class<*>) {
        // Each owner is tried on its own and counted when hooking succeeds; e.g. if only X.1Hvo
        // has the method, installed is 1 and the require passes.
        val installed = RESUME_OWNERS.count { owner ->
            runCatching {
                val method = XposedHelpers.findClass(owner, loader)
                    .getDeclaredMethod("LJJLIIIJILLIZJL", Integer.TYPE, aweme)
                require(method.returnType == Void.TYPE && !Modifier.isStatic(method.modifiers)) {
                    "unexpected resume method"
                }
                method.isAccessible = true
                XposedBridge.hookMethod(method, object : XC_MethodHook() {
                    override fun beforeHookedMethod(param: MethodHookParam) {
                        // Blocks only while the current thread is inside a marked dispatch and
                        // blockResume is still on; calls from anywhere else run normally.
                        if (settings.features.blockResume && (suppressDepth.get() ?: 0) > 0) {
                            param.result = null
                            XposedBridge.log("DTC playback resume call blocked owner=$owner")
                        }
                    }
                })
            }.onFailure {
                XposedBridge.log("DTC playback resume target unavailable $owner: $it")
            }.isSuccess
        }
        require(installed > 0) { "no verified resume implementation" }
    }

    /**
     * Searches declared fields, including non-public ones, from owner up through its superclasses
     * and returns the nearest declaration; a null owner or no match throws IllegalStateException.
     */
    private fun findField(owner: Class<*>?, name: String): Field {
        var current = owner
        while (current != null) {
            try {
                return current.getDeclaredField(name)
            } catch (_: NoSuchFieldException) {
                current = current.superclass
            }
        }
        error("field $name not found")
    }

    private companion object {
        const val AWEME = "com.ss.android.ugc.aweme.feed.model.Aweme"
        const val EVENT = "com.ss.android.ugc.aweme.feed.event.VideoEvent"
        const val PANEL = "com.ss.android.ugc.aweme.feed.panel.BaseListFragmentPanel"
        const val RESUME_EVENT = 0
        const val RESUME_WINDOW_MS = 1_500L
        const val SUPPRESS_TOKEN = "dtc-block-resume-scope"
        val RESUME_OWNERS = listOf("X.1Hvn", "X.1Hvo")
    }
}
