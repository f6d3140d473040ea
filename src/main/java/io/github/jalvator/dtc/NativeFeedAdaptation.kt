/*
 * Hooks a host class's thirteen-argument constructor and its run() method through Xposed so that
 * feed screens can have their top and bottom space heights zeroed before construction. The
 * constructor's before-hook loads settings, rewrites the height arguments through
 * NativeSpaceArguments and attaches a Trace to the call. The after-hook moves that Trace into
 * pending, keyed by the new instance. When run() later finishes on the main thread, its hook
 * removes the Trace and logs the resulting layout heights, resource names and pager bounds. If
 * hooking run() fails, the constructor hook is undone before the error reaches the outer catch.
 */
package io.github.jalvator.dtc

import android.app.Activity
import android.content.res.Resources
import android.graphics.Rect
import android.os.Looper
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import de.robv.android.xposed.XC_MethodHook
import de.robv.android.xposed.XposedBridge
import de.robv.android.xposed.XposedHelpers
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.atomic.AtomicInteger

class NativeFeedAdaptation(private val settings: Settings.Host) {
    /**
     * Snapshot of one constructor call: the activity's simple name, the heights as rewritten, and
     * weak references to the pager and both space views so the trace does not keep them alive.
     */
    private data class Trace(
        val activity: String,
        val pager: WeakReference<ViewGroup>,
        val top: WeakReference<View>,
        val bottom: WeakReference<View>,
        val topHeight: Int,
        val bottomHeight: Int,
    )

    // Traces recorded by the constructor hook, consumed when the instance's run() completes.
    private val pending = Collections.synchronizedMap(WeakHashMap<Any, Trace>())
    /**
     * Counts calls to log so that only the first MAX_DIAGNOSTICS (16) messages are written; it
     * keeps increasing after that and is never reset.
     */
    private val diagnostics = AtomicInteger()

    fun install(loader: ClassLoader) {
        /**
         * Any failure in lookup or hooking, including the rethrow from the run() hook setup, lands
         * in the outer catch and is only logged, so the host keeps running without the adaptation.
         */
        try {
            val host = XposedHelpers.findClass("X.1Imu", loader)
            val builder = XposedHelpers.findClass(
                "X.1Imv",
                loader,
            )
            // Matches exactly this parameter list: Activity, ViewGroup, two Views, DisplayMetrics,
            // a boolean, four ints, two Strings and the builder type; indices 7 and 8 are the
            // second and third int slots, which NativeSpaceArguments edits.
            val constructor = host.getDeclaredConstructor(
                Activity::class.java,
                ViewGroup::class.java,
                View::class.java,
                View::class.java,
                DisplayMetrics::class.java,
                Boolean::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
                String::class.java,
                String::class.java,
                builder,
            )
            val run = host.getDeclaredMethod("run")
            val constructorHook = XposedBridge.hookMethod(constructor, object : XC_MethodHook() {
                override fun beforeHookedMethod(param: MethodHookParam) {
                    // Only calls whose first argument is an Activity accepted by Screens.isFeed
                    // are changed; all others construct unchanged and leave no trace.
                    val activity = param.args.firstOrNull() as? Activity ?: return
                    if (!Screens.isFeed(activity)) return
                    // A settings bundle carried in the intent is offered to settings first; the
                    // extra is removed only when accepted, so a later construction from the same
                    // intent does not offer it again.
                    activity.intent?.getBundleExtra(Settings.EXTRA_SYNC_SETTINGS)?.let {
                        if (settings.acceptIntentSnapshot(activity, it)) {
                            activity.intent.removeExtra(Settings.EXTRA_SYNC_SETTINGS)
                        }
                    }
                    settings.initialize(activity, false)
                    val removeTop = settings.top()
                    val removeBottom = settings.bottom()
                    // With neither removal enabled, the arguments stay untouched and no trace is
                    // kept, so run() logs nothing for this instance.
                    if (!removeTop && !removeBottom) return
                    // The original heights are captured before the rewrite so the log can show old
                    // and new values, e.g. top=120->0 when only the top is removed.
                    val oldTop = param.args.getOrNull(NativeSpaceArguments.TOP_HEIGHT) as? Int ?: return
                    val oldBottom = param.args.getOrNull(NativeSpaceArguments.BOTTOM_HEIGHT) as? Int ?: return
                    // Argument 2 is taken as the bottom view and argument 3 as the top view; any
                    // failed cast returns before the arguments are changed.
                    val pager = param.args[1] as? ViewGroup ?: return
                    val bottomView = param.args[2] as? View ?: return
                    val topView = param.args[3] as? View ?: return
                    // Edits param.args in place, so the constructor receives the zeroed heights;
                    // the Trace then reads the heights back from the array to record what was
                    // actually passed.
                    NativeSpaceArguments.rewrite(param.args, removeTop, removeBottom)
                    val name = activity.javaClass.simpleName
                    param.setObjectExtra(
                        TRACE_KEY,
                        Trace(
                            activity = name,
                            pager = WeakReference(pager),
                            top = WeakReference(topView),
                            bottom = WeakReference(bottomView),
                            topHeight = param.args[NativeSpaceArguments.TOP_HEIGHT] as Int,
                            bottomHeight = param.args[NativeSpaceArguments.BOTTOM_HEIGHT] as Int,
                        ),
                    )
                    log(
                        "before constructor top=$oldTop->${param.args[NativeSpaceArguments.TOP_HEIGHT]} " +
                            "bottom=$oldBottom->${param.args[NativeSpaceArguments.BOTTOM_HEIGHT]} activity=$name",
                    )
                }

                // Traces are stored only for constructions that returned normally, and pending
                // holds its keys weakly, so instances that never run are dropped once collected.
                override fun afterHookedMethod(param: MethodHookParam) {
                    if (param.hasThrowable()) return
                    val trace = param.getObjectExtra(TRACE_KEY) as? Trace ?: return
                    param.thisObject?.let { pending[it] = trace }
                }
            })
            try {
                XposedBridge.hookMethod(run, object : XC_MethodHook() {
                    override fun afterHookedMethod(param: MethodHookParam) {
                        // The entry is removed before the checks, so each instance logs at most
                        // once, and a failed or off-main-thread run still clears its trace.
                        val trace = pending.remove(param.thisObject) ?: return
                        // View state is read only when run() executed on the main looper, the
                        // thread that owns these views.
                        if (param.hasThrowable() || Looper.myLooper() != Looper.getMainLooper()) return
                        val pager = trace.pager.get() ?: return
                        val top = trace.top.get() ?: return
                        val bottom = trace.bottom.get() ?: return
                        log(
                            "after run activity=${trace.activity} " +
                                "requested=${trace.topHeight}/${trace.bottomHeight} " +
                                "topLp=${top.layoutParams?.height} bottomLp=${bottom.layoutParams?.height} " +
                                "topId=${resourceName(top)} bottomId=${resourceName(bottom)} " +
                                "pager=${rect(pager)}",
                        )
                    }
                })
            } catch (error: Throwable) {
                // Removes the constructor hook so it does not keep recording traces that no run()
                // hook would consume.
                constructorHook.unhook()
                throw error
            }
            XposedBridge.log(
                "DTC native spaces installed target=X.1Imu#<init> " +
                    "params=${NativeSpaceArguments.PARAMETER_COUNT} " +
                    "topIndex=${NativeSpaceArguments.TOP_HEIGHT} " +
                    "bottomIndex=${NativeSpaceArguments.BOTTOM_HEIGHT}"
            )
        } catch (error: Throwable) {
            XposedBridge.log("DTC native spaces unavailable: exact 41.1.0 adaptation signature not found ($error)")
        }
    }

    private fun log(message: String) {
        // getAndIncrement returns the previous count, so calls 0 through 15 are logged and every
        // later call is dropped.
        if (diagnostics.getAndIncrement() < MAX_DIAGNOSTICS) XposedBridge.log("DTC native spaces $message")
    }

    /**
     * Falls back to the numeric id when the id has no resource entry; e.g. a view with View.NO_ID
     * prints -1.
     */
    private fun resourceName(view: View): String =
        try {
            view.resources.getResourceEntryName(view.id)
        } catch (_: Resources.NotFoundException) {
            view.id.toString()
        }

    /**
     * Builds screen bounds from the top-left location plus the current size; e.g. location (0,
     * 210) with size 1080x1500 gives [0,210][1080,1710].
     */
    private fun rect(view: View): String {
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        return Rect(
            location[0],
            location[1],
            location[0] + view.width,
            location[1] + view.height,
        ).toShortString()
    }

    private companion object {
        /**
         * Key under which the before-hook hands the Trace to the after-hook of the same call.
         */
        const val TRACE_KEY = "dtc-native-space-trace"
        const val MAX_DIAGNOSTICS = 16
    }
}
