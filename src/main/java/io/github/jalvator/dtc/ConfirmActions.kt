/*
 * Puts a confirmation step in front of chosen methods. hook intercepts each call, skips it with a
 * default result and copies its receiver and arguments; ask then shows a dialog on the main
 * thread, and confirming replays the call by reflection. During the replay a per-thread marker
 * lets the hook pass that one call through.
 */
package io.github.jalvator.dtc

import android.app.AlertDialog
import android.os.Handler
import android.os.Looper
import de.robv.android.xposed.XC_MethodHook
import de.robv.android.xposed.XposedBridge
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.util.concurrent.atomic.AtomicBoolean

internal class ConfirmActions(
    private val tracker: ForegroundTracker,
    private val enabled: () -> Boolean
) {
    /**
     * Holds the method being replayed on this thread, so its hook lets the re-entrant call run
     * instead of asking again.
     */
    private val replaying = ThreadLocal<Method>()
    private val main = Handler(Looper.getMainLooper())
    private val shown = AtomicBoolean(false)

    fun hook(method: Method, action: String) {
        val answer: Any?
        when (method.returnType) {
            Void.TYPE -> answer = null
            java.lang.Boolean.TYPE -> answer = false
            else -> {
                XposedBridge.log("DTC confirm skipped $action: returns ${method.returnType.name}")
                return
            }
        }
        method.isAccessible = true
        XposedBridge.hookMethod(method, object : XC_MethodHook() {
            override fun beforeHookedMethod(param: MethodHookParam) {
                if (!enabled()) return
                if (replaying.get() === method) return
                val receiver = param.thisObject
                // Arguments are copied, so the later replay uses the values as they were at the
                // time of the call.
                val args = param.args?.copyOf() ?: emptyArray()
                param.result = answer
                ask(action) { replay(method, receiver, args, action) }
            }
        })
    }

    private fun ask(action: String, onConfirm: () -> Unit) {
        val activity = tracker.get()
        // With no foreground activity there is nothing to show a dialog on, so the call is
        // replayed at once.
        if (activity == null) {
            onConfirm()
            return
        }
        // Only one dialog at a time; a call intercepted while one is pending has already been
        // skipped and is dropped without a prompt.
        if (!shown.compareAndSet(false, true)) return
        main.post {
            try {
                AlertDialog.Builder(activity)
                    .setTitle("二次确认")
                    .setMessage("确定要${action}吗？")
                    .setPositiveButton("确认") { _, _ -> onConfirm() }
                    .setNegativeButton("取消", null)
                    .setOnDismissListener { shown.set(false) }
                    .show()
            } catch (c: Throwable) {
                shown.set(false)
                XposedBridge.log("DTC confirm dialog failed: $c")
                // If the dialog cannot be built or shown, the action runs as if it had been
                // confirmed.
                onConfirm()
            }
        }
    }

    private fun replay(method: Method, receiver: Any?, args: Array<Any?>, action: String) {
        replaying.set(method)
        try {
            method.invoke(receiver, *args)
        } catch (c: InvocationTargetException) {
            XposedBridge.log("DTC confirm replay failed $action: ${c.targetException}")
        } catch (c: Throwable) {
            XposedBridge.log("DTC confirm replay failed $action: $c")
        } finally {
            replaying.remove()
        }
    }

    private companion object {
        const val TAG = "DTC"
    }
}
