/*
 * Installs Xposed hooks that change how avatars and counts look in the host app, each gated by a
 * flag in settings.features. install() reads the flags once to choose which hooks to register, and
 * every hook callback reads its flag again, so turning a feature off later stops the change
 * without unhooking. Target methods come from named scan queries and have their return type and
 * parameters checked before they are hooked. Each install step runs in its own runCatching, so a
 * failure is logged and the other steps still install. All logging shares one counter capped at
 * eight messages.
 */
package io.github.jalvator.dtc

import android.view.View
import android.view.ViewGroup
import de.robv.android.xposed.XC_MethodHook
import de.robv.android.xposed.XposedBridge
import java.lang.reflect.Modifier
import java.util.concurrent.atomic.AtomicInteger
import kotlin.collections.ArrayDeque

class AvatarFeatures(
    private val loader: ClassLoader,
    private val settings: Settings.Host,
    private val scan: Queries.Scan
) {
    /**
     * Counts log calls across all install steps and hooks; log() stops writing once the count
     * reaches MAX_LOGS, and the counter keeps rising past it.
     */
    private val diagnostics = AtomicInteger()

    /**
     * Flags read here act as a snapshot: a feature that is off at this point gets no hook, so
     * enabling it later has nothing to act through.
     */
    fun install() {
        val options = settings.features
        if (options.hideAvatarRing) {
            installDailyRing()
            installLiveRing()
        }
        if (options.hideAvatarFollow) installFollowButton()
        if (options.showExactCounts) installExactCounts()
    }

    private fun installDailyRing() {
        runCatching {
            val method = scan.optional("avatar-ring-daily", loader)
                ?: error("daily ring query did not match")
            // Only the void return and a parameter count of three are checked, not the parameter
            // types; a mismatch throws and the step is logged instead of hooked.
            require(method.returnType == Void.TYPE && method.parameterCount == 3) {
                "daily ring is not (Aweme, boolean, boolean)"
            }
            XposedBridge.hookMethod(method, object : XC_MethodHook() {
                override fun beforeHookedMethod(param: MethodHookParam) {
                    if (!settings.features.hideAvatarRing) return
                    // A null result skips the original method, so the ring view is then hidden
                    // directly.
                    param.result = null
                    hideRingView(param.thisObject)
                }
            })
            // mustBind(QModel, QUIManager) on the same class gets an after hook that hides the
            // view again after binding; if the class or method is missing, only this extra hook is
            // skipped and the step still logs as hidden.
            scan.declaringClass("avatar-ring-daily", loader)?.runCatching {
                getMethod("mustBind", qModelClass(), Class.forName(UI_MANAGER, false, loader))
            }?.getOrNull()?.let { mustBind ->
                XposedBridge.hookMethod(mustBind, object : XC_MethodHook() {
                    override fun afterHookedMethod(param: MethodHookParam) {
                        if (settings.features.hideAvatarRing) hideRingView(param.thisObject)
                    }
                })
            }
            log("avatar daily ring hidden")
        }.onFailure {
            log("avatar daily ring unavailable: ${it.javaClass.simpleName}")
        }
    }

    /**
     * Sets public field t to GONE only when it is a non-static View; any reflection error is
     * swallowed so the hook never throws into the host.
     */
    private fun hideRingView(presenter: Any) {
        runCatching {
            val field = presenter.javaClass.getField("t")
            if (!Modifier.isStatic(field.modifiers)) (field.get(presenter) as? View)?.visibility = View.GONE
        }
    }

    private fun installLiveRing() {
        runCatching {
            val method = scan.optional("avatar-ring-live", loader)
                ?: error("live ring query did not match")
            require(method.returnType == Void.TYPE && method.parameterCount == 0) {
                "avatar setup is not ()V"
            }
            val video = Class.forName(AWEME, false, loader)
            // Walks from the declaring class up through its superclasses and takes the first
            // non-static field whose type is exactly Aweme, so a field declared on a parent
            // presenter is also found.
            val videoField = generateSequence(method.declaringClass) { it.superclass }
                .flatMap { it.declaredFields.asSequence() }
                .firstOrNull { field -> field.type == video && !Modifier.isStatic(field.modifiers) }
                ?: error("presenter has no video field")
            videoField.isAccessible = true

            val author = video.getField("author")
            val roomId = Class.forName(USER, false, loader).getField("roomId")
            XposedBridge.hookMethod(method, object : XC_MethodHook() {
                override fun beforeHookedMethod(param: MethodHookParam) {
                    if (!settings.features.hideAvatarRing) return
                    // A null video or author lets setup run unchanged.
                    val item = videoField.get(param.thisObject) ?: return
                    val creator = author.get(item) ?: return
                    // Clearing the author's room id before setup keeps the live ring from showing.
                    if (roomId.getLong(creator) != 0L) roomId.setLong(creator, 0L)
                }
            })
            log("avatar live ring hidden")
        }.onFailure {
            log("avatar live ring unavailable: ${it.javaClass.simpleName}")
        }
    }

    private fun installFollowButton() {
        runCatching {
            val method = scan.optional("avatar-follow", loader)
                ?: error("avatar follow query did not match")
            require(method.returnType == Void.TYPE) { "follow view update is not void" }
            XposedBridge.hookMethod(method, object : XC_MethodHook() {
                override fun beforeHookedMethod(param: MethodHookParam) {
                    if (!settings.features.hideAvatarFollow) return
                    // AvatarRules maps status 0 to 1 and keeps other values, e.g. 2 stays 2, so
                    // the view is updated as if the author were already followed.
                    param.args[0] = AvatarRules.followState(param.args[0] as Int)
                }

                override fun afterHookedMethod(param: MethodHookParam) {
                    // After the original update runs, the follow views are also hidden by hand.
                    if (settings.features.hideAvatarFollow) disableFollowView(param.thisObject)
                }
            })
            log("avatar follow button hidden")
        }.onFailure {
            log("avatar follow button unavailable: ${it.javaClass.simpleName}")
        }
    }

    private fun installExactCounts() {
        runCatching {
            // Every method the query returns must be a (long) to String formatter; one mismatch
            // aborts the loop, leaving earlier methods hooked and later ones not.
            val methods = scan.methods("count-formatters", loader)
            require(methods.isNotEmpty()) { "count formatter query did not match" }
            methods.forEach { method ->
                require(
                    method.returnType == String::class.java &&
                        method.parameterTypes.contentEquals(arrayOf(Long::class.java))
                ) {
                    "${method.declaringClass.name}.${method.name} is not a (long) String formatter"
                }
                XposedBridge.hookMethod(method, object : XC_MethodHook() {
                    // Setting the result skips the host's formatting, e.g. 1234567 is returned as
                    // "1234567".
                    override fun beforeHookedMethod(param: MethodHookParam) {
                        if (!settings.features.showExactCounts) return
                        (param.args[0] as? Long)?.let { param.result = it.toString() }
                    }
                })
            }
            log("exact counts installed=${methods.size}")
        }.onFailure {
            log("exact counts unavailable: ${it.javaClass.simpleName}")
        }
    }

    /**
     * Besides GONE, clears clickable, enabled and focusable so the view takes no input; null is
     * ignored.
     */
    private fun hideFollowView(view: View?) {
        view ?: return
        view.visibility = View.GONE
        view.isClickable = false
        view.isEnabled = false
        view.isFocusable = false
    }

    /**
     * Two paths: the View in field LIZ of the model in field D is hidden, then every view below
     * ViewGroup field C whose id matches either follow icon id is hidden. Any throwable is
     * swallowed.
     */
    private fun disableFollowView(presenter: Any) {
        try {
            runCatching { presenter.javaClass.getField("D").get(presenter) }.getOrNull()?.let { model ->
                hideFollowView(runCatching { model.javaClass.getField("LIZ").get(model) as? View }.getOrNull())
            }

            val actions =
                runCatching { presenter.javaClass.getField("C").get(presenter) as? ViewGroup }.getOrNull()
                    ?: return
            if (actions.childCount == 0) return
            // Walk the whole view tree below the action container looking for follow icons.
            val pending = ArrayDeque<View>()
            for (index in 0 until actions.childCount) pending.addLast(actions.getChildAt(index))
            while (pending.isNotEmpty()) {
                val view = pending.removeLast()
                if (view.id == FOLLOW_ICON || view.id == FOLLOW_ICON_ALT) hideFollowView(view)
                if (view is ViewGroup) {
                    for (index in 0 until view.childCount) pending.addLast(view.getChildAt(index))
                }
            }
        } catch (_: Throwable) {
        }
    }

    /**
     * Loaded without running static initializers.
     */
    private fun qModelClass(): Class<*> = Class.forName("com.ss.android.ugc.aweme.kiwi.model.QModel", false, loader)

    private fun log(message: String) {
        // getAndIncrement means counts 0 through 7 are logged, and every later call is dropped.
        if (diagnostics.getAndIncrement() < MAX_LOGS) {
            XposedBridge.log("DTC avatar $message")
        }
    }

    private companion object {
        const val AWEME = "com.ss.android.ugc.aweme.feed.model.Aweme"
        const val USER = "com.ss.android.ugc.aweme.profile.model.User"
        const val UI_MANAGER = "com.ss.android.ugc.aweme.kiwi.ui.QUIManager"
        const val FOLLOW_ICON = 0x7f0a45d0
        const val FOLLOW_ICON_ALT = 0x7f0a45c4
        const val MAX_LOGS = 8
    }
}
