package io.github.jalvator.dtc

import de.robv.android.xposed.XC_MethodHook
import de.robv.android.xposed.XposedBridge
import java.util.concurrent.atomic.AtomicInteger

/**
 * Hooks are installed only for features enabled at install time. Each hook also rechecks the live
 * setting, so turning a feature off later makes its hook pass through.
 */
internal class FeedFeatures(
    private val loader: ClassLoader,
    private val settings: Settings.Host,
    private val scan: Queries.Scan,
) {
    /**
     * One counter shared by every message from this instance, capping total log output.
     */
    private val diagnostics = AtomicInteger()

    fun install() {
        val options = settings.features
        // Each installer catches its own failures, so a missing target for one feature leaves the
        // other untouched.
        if (options.keepFeedOnReturn) installResumeGate()
        if (options.keepUnavailableVideo) installUnavailableSkip()
    }

    private fun installResumeGate() {
        try {
            val method = scan.optional("resume-gate", loader)
                ?: error("resume gate query did not match")
            // Forcing true needs a primitive boolean return; a boxed Boolean fails this check.
            require(method.returnType == Boolean::class.javaPrimitiveType) { "resume gate is not boolean" }
            XposedBridge.hookMethod(method, object : XC_MethodHook() {
                override fun beforeHookedMethod(param: MethodHookParam) {
                    // Setting a result before the call skips the original method body.
                    if (settings.features.keepFeedOnReturn) param.result = true
                }
            })
            log("feed resume gate installed")
        } catch (t: Throwable) {
            log("feed resume gate unavailable: ${t.javaClass.simpleName}")
        }
    }

    private fun installUnavailableSkip() {
        try {
            val methods = scan.methods("unavailable-video-skip", loader)
            // No match counts as a failure, so the log reports unavailable rather than
            // installed=0.
            require(methods.isNotEmpty()) { "unavailable-video query did not match" }
            methods.forEach { method ->
                require(method.returnType == Void.TYPE) { "unavailable-video handler is not void" }
                XposedBridge.hookMethod(method, object : XC_MethodHook() {
                    override fun beforeHookedMethod(param: MethodHookParam) {
                        if (settings.features.keepUnavailableVideo) param.result = null
                    }
                })
            }
            log("unavailable-video handlers installed=${methods.size}")
        } catch (t: Throwable) {
            log("unavailable-video handlers unavailable: ${t.javaClass.simpleName}")
        }
    }

    private fun log(message: String) {
        // Only the first MAX_LOGS messages are written; later calls still increment the counter.
        if (diagnostics.getAndIncrement() < MAX_LOGS) {
            XposedBridge.log("DTC feed $message")
        }
    }

    private companion object {
        const val MAX_LOGS = 8
    }
}
