/*
 * Installs three independent hooks into the host app's feed screens so danmaku views stay visible
 * while comments are open and the clean controller hears about danmaku attaching and comment
 * panels opening or closing. The presenter guard vetoes hide calls aimed at the presenter's own
 * danmaku container. The attach hook watches every view attaching to a window and forwards only
 * the listed danmaku classes to clean. The comment hook reads each panel event and reports open or
 * closed only when the event belongs to the feed activity the tracker holds as resumed.
 */
package io.github.jalvator.dtc

import android.view.View
import de.robv.android.xposed.XC_MethodHook
import de.robv.android.xposed.XposedBridge
import de.robv.android.xposed.XposedHelpers
import java.lang.reflect.Modifier
import java.util.concurrent.atomic.AtomicInteger

internal class CommentPanelRefresh(
    private val loader: ClassLoader,
    private val settings: Settings.Host,
    private val clean: CleanController,
    private val tracker: ForegroundTracker
) {
    /**
     * Counts every log request, printed or not; log prints only while the count before the call is
     * below MAX_LOGS, so each instance prints at most 32 lines.
     */
    private val diagnosticCount = AtomicInteger()

    /**
     * Each installer catches its own Throwable, so a failed lookup in one leaves the other two
     * hooks in place.
     */
    fun install(scan: Queries.Scan) {
        installPresenterGuard(scan)
        installDanmakuAttachRefresh()
        installCommentRefresh()
    }

    private fun installPresenterGuard(scan: Queries.Scan) {
        try {
            // A null match becomes an IllegalStateException, which the outer catch turns into a
            // log line, and no hook is installed.
            val method = checkNotNull(scan.optional("comment-danmaku-visibility", loader)) {
                "danmaku visibility switch query did not match"
            }
            // The exact shape is required (non-static void method on PRESENTER taking View and
            // int) so the hook's casts of args 0 and 1 line up with what the method receives.
            require(
                method.declaringClass.name == PRESENTER &&
                    method.returnType == Void.TYPE &&
                    !Modifier.isStatic(method.modifiers) &&
                    method.parameterTypes.contentEquals(arrayOf(View::class.java, Int::class.javaPrimitiveType!!))
            ) { "unexpected danmaku visibility switch" }
            // The field must be a non-static View type and is made accessible once here, so each
            // hooked call can read it directly.
            val containerField = method.declaringClass.getDeclaredField("mDanmakuContainer").apply {
                require(View::class.java.isAssignableFrom(type) && !Modifier.isStatic(modifiers)) {
                    "unexpected danmaku container field"
                }
                isAccessible = true
            }
            XposedBridge.hookMethod(method, object : XC_MethodHook() {
                override fun beforeHookedMethod(param: MethodHookParam) {
                    // Settings are read on every call, so turning the feature on or off takes
                    // effect without reinstalling the hook.
                    if (!settings.features().keepDanmakuInComments) return
                    val target = param.args.getOrNull(0) as? View ?: return
                    val visibility = param.args.getOrNull(1) as? Int ?: return
                    val presenter = param.thisObject ?: return
                    // If the field cannot be read, the guard steps aside and the original call
                    // runs unchanged.
                    val savedContainer = try {
                        containerField.get(presenter)
                    } catch (error: Exception) {
                        log("danmaku presenter container read failed: ${error.javaClass.simpleName}")
                        return
                    }
                    // enabled is passed as true because the setting was checked above; a GONE
                    // request whose target is the same object as mDanmakuContainer is vetoed,
                    // while VISIBLE or any other view passes through.
                    if (!DanmakuVisibilityRules.preserve(visibility, true, target, savedContainer)) return
                    // Setting a result in beforeHookedMethod skips the original void method, so
                    // the container keeps its current visibility.
                    param.result = null
                    log("danmaku presenter hide skipped visibility=$visibility")
                }
            })
            log("danmaku presenter guard installed ${method.declaringClass.name}.${method.name}(View,int) field=${containerField.name}")
        } catch (c: Throwable) {
            log("danmaku presenter guard unavailable: $c")
        }
    }

    private fun installDanmakuAttachRefresh() {
        try {
            // The hook sits on View itself and fires for every attaching view; the exact
            // class-name check means subclasses of the listed views are not matched.
            XposedBridge.hookMethod(
                View::class.java.getDeclaredMethod("onAttachedToWindow"),
                object : XC_MethodHook() {
                    override fun afterHookedMethod(param: MethodHookParam) {
                        val view = param.thisObject as? View ?: return
                        if (view.javaClass.name !in DANMAKU_VIEWS) return
                        // Either setting is enough, since both need clean to hear that a danmaku
                        // view has appeared.
                        if (!settings.features().keepDanmakuInClean && !settings.features().keepDanmakuInComments) return
                        clean.onDanmakuAttached()
                    }
                }
            )
            log("danmaku attach refresh installed")
        } catch (c: Throwable) {
            log("danmaku attach refresh unavailable error=${c.javaClass.simpleName}")
        }
    }

    private fun installCommentRefresh() {
        var installed = 0
        // Each owner is hooked separately; installed counts only owners whose lookup, checks and
        // hook all succeeded.
        for (owner in OWNERS) {
            try {
                val ownerClass = XposedHelpers.findClass(owner, loader)
                val eventClass = XposedHelpers.findClass(EVENT, loader)
                val method = ownerClass.getDeclaredMethod("onCommentDialogEvent", eventClass)
                require(method.returnType == Void.TYPE && !Modifier.isStatic(method.modifiers)) {
                    "unexpected comment event"
                }
                val stateField = eventClass.getDeclaredField("LIZ")
                val activityField = eventClass.getDeclaredField("LIZJ")
                // Both fields are read with getInt, so each must be a primitive int.
                require(stateField.type == Int::class.javaPrimitiveType && activityField.type == Int::class.javaPrimitiveType) {
                    "unexpected comment panel state"
                }
                method.isAccessible = true
                stateField.isAccessible = true
                activityField.isAccessible = true
                XposedBridge.hookMethod(method, object : XC_MethodHook() {
                    override fun beforeHookedMethod(param: MethodHookParam) {
                        if (!settings.features().keepDanmakuInComments) return
                        val event = param.args.firstOrNull() ?: return
                        // With no resumed feed, the event is ignored.
                        val resumed = tracker.resumedFeed ?: return
                        // The event's LIZJ value must equal the resumed feed's hashCode, so events
                        // raised for other screens are not forwarded.
                        if (activityField.getInt(event) != resumed.hashCode()) return
                        // Only a state equal to OPENED counts as open; every other value is
                        // reported as closed.
                        val open = stateField.getInt(event) == OPENED
                        log("comment panel state open=$open")
                        clean.onCommentChanged(open)
                    }
                })
                installed++
            } catch (c: Throwable) {
                log("comment event target unavailable owner=$owner error=${c.javaClass.simpleName}")
            }
        }
        if (installed > 0) log("comment panel refresh events installed targets=$installed")
    }

    private fun log(message: String) {
        if (diagnosticCount.getAndIncrement() < MAX_LOGS) XposedBridge.log("DTC $message")
    }

    private companion object {
        const val PRESENTER = "com.ss.android.ugc.aweme.feed.plato.business.contentconsumption.cleanmode.CleanModePresenter"
        const val EVENT = "X.0wtp"
        const val OPENED = 1
        const val MAX_LOGS = 32
        val DANMAKU_VIEWS = setOf(
            "com.ss.android.ugc.aweme.feed.danmaku.view.DanmakuVisibilityFrameLayout",
            "com.bytedance.common.ultra.danmaku.view.DanmakuView",
            "com.bytedance.common.ultra.danmaku.ddanmaku.DDanmakuComposeView",
            "com.bytedance.common.ultra.danmaku.view.DanmakuAsyncRenderParent"
        )
        val OWNERS = listOf(
            "com.ss.android.ugc.aweme.feed.panel.FullFeedFragmentPanel",
            "com.ss.android.ugc.aweme.detail.panel.DetailFragmentPanel",
            "com.ss.android.ugc.aweme.detail.ultra.component.business.comment.CommentComponent"
        )
    }
}
