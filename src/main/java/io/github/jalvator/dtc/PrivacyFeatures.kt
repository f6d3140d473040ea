/*
 * Suppresses scan-matched methods by returning null before their body runs, for as long as the
 * matching feature flag is set. install picks targets from the flags at install time, while each
 * hook checks its flag again on every call. Clearing a flag later disables a hook, but setting a
 * flag that was off at install hooks nothing. Each target installs inside its own runCatching, and
 * a shared counter caps the log output.
 */
package io.github.jalvator.dtc

import de.robv.android.xposed.XC_MethodHook
import de.robv.android.xposed.XposedBridge
import java.util.concurrent.atomic.AtomicInteger

class PrivacyFeatures(
    private val loader: ClassLoader,
    private val settings: Settings.Host,
    private val scan: Queries.Scan,
) {
    private val diagnostics = AtomicInteger()

    fun install() {
        val features = settings.features
        if (features.blockReadReceipt) installReadReceipts()
        if (features.blockTypingStatus) installTypingStatus()
        if (features.hideProfileVisits) installProfileVisits()
    }

    private fun installReadReceipts() {
        // Two separate queries share one flag, and each can fail without affecting the other.
        installVoid("mark-read-index", "read receipt index") {
            settings.features.blockReadReceipt
        }
        installVoid("mark-read-request", "read receipt request") {
            settings.features.blockReadReceipt
        }
    }

    private fun installTypingStatus() {
        installVoid("typing-status", "typing status") { settings.features.blockTypingStatus }
    }

    private fun installProfileVisits() = runCatching {
        val target = scan.optional("profile-visit", loader)
            ?: error("profile visit query did not match")
        // Only the parameter count is checked, not the types.
        require(target.parameterCount == 2) { "profile visit coroutine is not (Object, Object)" }
        XposedBridge.hookMethod(target, object : XC_MethodHook() {
            override fun beforeHookedMethod(param: MethodHookParam) {
                // Setting the result in a before-hook skips the original method and hands null to
                // the caller.
                if (settings.features.hideProfileVisits) param.result = null
            }
        })
        log("profile visits held back")
    }.getOrElse { log("profile visits unavailable: ${it.javaClass.simpleName}") }

    private fun installVoid(key: String, label: String, enabled: () -> Boolean) {
        runCatching {
            val target = scan.optional(key, loader) ?: error("$key query did not match")
            // Restricted to void methods, so a null result matches what callers expect.
            require(target.returnType == Void.TYPE) { "$label is not void" }
            XposedBridge.hookMethod(target, VoidHook(enabled))
            log("$label held back")
        }.onFailure { log("$label unavailable: ${it.javaClass.simpleName}") }
    }

    private fun log(message: String) {
        // The counter never resets and counts across threads, so once MAX_LOGS messages have been
        // written, all later ones are dropped.
        if (diagnostics.getAndIncrement() < MAX_LOGS) {
            XposedBridge.log("DTC privacy $message")
        }
    }

    private class VoidHook(private val enabled: () -> Boolean) : XC_MethodHook() {
        override fun beforeHookedMethod(param: MethodHookParam) {
            if (enabled()) param.result = null
        }
    }

    private companion object {
        const val MAX_LOGS = 8
    }
}
