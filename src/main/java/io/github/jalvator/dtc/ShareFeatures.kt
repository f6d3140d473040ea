/*
 * Hooks the link-copy method that the query scan finds in loader, so the trimmed link is written
 * to the clipboard instead. install checks cleanShareLink once before hooking, and the hook checks
 * it again on each call. Turning the option off later therefore brings back the original copy, but
 * turning it on after install has no effect. Results are reported through log, which is capped.
 */
package io.github.jalvator.dtc

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import de.robv.android.xposed.XC_MethodHook
import de.robv.android.xposed.XposedBridge
import java.util.concurrent.atomic.AtomicInteger

class ShareFeatures(
    private val loader: ClassLoader,
    private val settings: Settings.Host,
    private val scan: Queries.Scan,
) {
    private val diagnostics = AtomicInteger()

    fun install() {
        if (!settings.features.cleanShareLink) return
        runCatching {
            val method = scan.optional("share-link-copy", loader)
                ?: error("share link copy query did not match")
            // The hook reads args[1] and args[2], so this check keeps those indices valid and
            // makes sure the link argument is a String.
            require(method.parameterCount == 4 && method.parameterTypes[2] == String::class.java) {
                "share link copy does not take the link third"
            }
            XposedBridge.hookMethod(method, object : XC_MethodHook() {
                // Copies the trimmed link directly and skips the original copy call.
                override fun beforeHookedMethod(param: MethodHookParam) {
                    // On any early return below, the original copy method runs unchanged.
                    if (!settings.features.cleanShareLink) return
                    val context = param.args[1] as? Context ?: return
                    val link = (param.args[2] as? String)?.trim().orEmpty()
                    if (link.isEmpty()) return
                    val clipboard = context.getSystemService(ClipboardManager::class.java) ?: return
                    clipboard.setPrimaryClip(ClipData.newPlainText(null, link))
                    // Setting a result before the call makes Xposed skip the original method.
                    param.result = null
                }
            })
        }.onSuccess {
            log("share link cleaning installed")
        }.onFailure {
            // Only the exception's class name is logged, not its message.
            log("share link cleaning unavailable: ${it::class.java.simpleName}")
        }
    }

    private fun log(message: String) {
        // The counter keeps rising past the cap, so this instance writes at most MAX_LOGS (8)
        // messages across all calls.
        if (diagnostics.getAndIncrement() < MAX_LOGS) XposedBridge.log("DTC share $message")
    }

    private companion object {
        const val MAX_LOGS = 8
    }
}
