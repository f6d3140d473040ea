/*
 * Stops home-feed autoplay while a hold is active for the main activity's task. install hooks
 * checkCanPlay on the base panel and forces it to return false. It also hooks LJJLIIIJILLIZJL on
 * two resumer classes and skips that method. Both hooks ask blockedEpoch about the panel, which
 * checks the held task, that the panel shows the home feed and that following() is true. begin and
 * end bracket each hold by epoch, and holds only take effect once install has run.
 */
package io.github.jalvator.dtc

import android.app.Activity
import de.robv.android.xposed.XC_MethodHook
import de.robv.android.xposed.XposedBridge
import de.robv.android.xposed.XposedHelpers
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.util.concurrent.atomic.AtomicInteger

class ThemeRestorePlayback(
    private val loader: ClassLoader,
    private val following: () -> Boolean,
    private val log: (String) -> Unit,
) {
    private val hold = ThemePlaybackHold()
    private val lastLoggedEpoch = AtomicInteger(-1)

    fun install() {
        val panel = XposedHelpers.findClass(BASE_PANEL, loader)
        val full = XposedHelpers.findClass(FULL_PANEL, loader)
        val recommendFragment = XposedHelpers.findClass(RECOMMEND_FRAGMENT, loader)
        val aweme = XposedHelpers.findClass(AWEME, loader)
        val canPlay = panel.getDeclaredMethod("checkCanPlay", aweme, Int::class.javaPrimitiveType)
        val context = panel.getMethod("getContext")
        val fragment = panel.getMethod("getFragment")
        val eventType = panel.getMethod("getEventType")
        // These require checks make install throw before any hook is placed if the app's classes
        // no longer have the expected shapes.
        require(panel.isAssignableFrom(full))
        require(canPlay.returnType == Boolean::class.javaPrimitiveType && !Modifier.isStatic(canPlay.modifiers))
        require(eventType.returnType == String::class.java)
        XposedBridge.hookMethod(canPlay, object : XC_MethodHook() {
            override fun afterHookedMethod(param: MethodHookParam) {
                // Only a successful true result is overridden, so an existing refusal or exception
                // passes through unchanged.
                if (!hold.active() || param.hasThrowable() || param.result != true) return
                // Calls whose second argument is 3 are never blocked.
                if (param.args[1] == 3) return
                val epoch = blockedEpoch(this@ThemeRestorePlayback, full, context, recommendFragment, fragment, eventType, param.thisObject)
                if (epoch != null) {
                    param.result = false
                    blocked(this@ThemeRestorePlayback, epoch)
                }
            }
        })
        // Each resumer class is paired with the name of its own panel getter.
        listOf(RESUMER to "LJJLJ", SECOND_RESUMER to "LJJLJLI").forEach { (name, getter) ->
            val resumer = XposedHelpers.findClass(name, loader)
            val method = resumer.getDeclaredMethod("LJJLIIIJILLIZJL", Int::class.javaPrimitiveType, aweme)
            val resumerPanel = resumer.getMethod(getter)
            require(method.returnType == Void.TYPE && !Modifier.isStatic(method.modifiers))
            XposedBridge.hookMethod(method, object : XC_MethodHook() {
                override fun beforeHookedMethod(param: MethodHookParam) {
                    if (!hold.active()) return
                    val epoch = blockedEpoch(this@ThemeRestorePlayback, full, context, recommendFragment, fragment, eventType, resumerPanel.invoke(param.thisObject))
                    if (epoch != null) {
                        // Setting the result to null in a before hook skips the original void
                        // method.
                        param.result = null
                        blocked(this@ThemeRestorePlayback, epoch)
                    }
                }
            })
        }
    }

    // Returns the held epoch when the target panel shows the home feed of the held main activity task.
    private fun blockedEpoch(
        playback: ThemeRestorePlayback,
        fullPanel: Class<*>,
        context: Method,
        recommendFragment: Class<*>,
        fragment: Method,
        eventType: Method,
        target: Any?,
    ): Int? {
        if (!playback.hold.active() || !fullPanel.isInstance(target)) return null
        val activity = context.invoke(target) as? Activity ?: return null
        if (activity.javaClass.name != MAIN_ACTIVITY) return null
        val epoch = playback.hold.epochFor(activity.taskId) ?: return null
        // The panel counts as home when its fragment is the recommend fragment or its event type
        // equals the hot event.
        val home = recommendFragment.isInstance(fragment.invoke(target)) || eventType.invoke(target) == HOT_EVENT
        // epochFor is read again after the reflective calls, so a hold that was ended or replaced
        // in the meantime is not applied with a stale epoch.
        return epoch.takeIf { home && playback.following() && playback.hold.epochFor(activity.taskId) == epoch }
    }

    private fun blocked(playback: ThemeRestorePlayback, epoch: Int) {
        // getAndSet logs each epoch once per run of blocks: blocking epoch 5 twice logs once,
        // while 5, then 6, then 5 logs three times.
        if (playback.lastLoggedEpoch.getAndSet(epoch) != epoch) {
            playback.log("home playback held epoch=$epoch")
        }
    }

    fun begin(activity: Activity, epoch: Int) = hold.begin(activity.taskId, epoch)

    fun end(epoch: Int) = hold.end(epoch)

    private companion object {
        const val AWEME = "com.ss.android.ugc.aweme.feed.model.Aweme"
        const val BASE_PANEL = "com.ss.android.ugc.aweme.feed.panel.BaseListFragmentPanel"
        const val FULL_PANEL = "com.ss.android.ugc.aweme.feed.panel.FullFeedFragmentPanel"
        const val RECOMMEND_FRAGMENT = "com.ss.android.ugc.aweme.feed.ui.FeedRecommendFragment"
        const val RESUMER = "X.1Hvn"
        const val SECOND_RESUMER = "X.1Hvo"
        const val MAIN_ACTIVITY = "com.ss.android.ugc.aweme.main.MainActivity"
        const val HOT_EVENT = "homepage_hot"
    }
}
