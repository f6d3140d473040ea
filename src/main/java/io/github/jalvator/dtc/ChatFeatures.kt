package io.github.jalvator.dtc

import android.graphics.Color
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import de.robv.android.xposed.XC_MethodHook
import de.robv.android.xposed.XposedBridge
import de.robv.android.xposed.XposedHelpers
import java.lang.reflect.Method
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger

/**
 * Chat features: joins ChatInteractions (repeat, reply by swipe) and the send-time label to the
 * host's chat rows, keeps view-once messages readable and unmarked, and keeps recalled messages.
 * Hooks install only for features enabled at install time; each hook rechecks its flag on every
 * call, so turning a feature off later makes it pass through.
 */
internal class ChatFeatures(
    private val loader: ClassLoader,
    private val settings: Settings.Host,
    private val scan: Queries.Scan,
) {
    private val diagnostics = AtomicInteger()

    fun install() {
        val features = settings.features
        // Each installer catches its own failures, so a missing host method skips only its part.
        if (features.needsChatRows()) installRows()
        if (features.keepViewOnceMessages) installViewOnce()
        if (features.preventMessageRecall) installRecall()
        if (features.preventMessageRecall2) installRecallState()
    }

    private fun installRows() {
        try {
            val interactions = ChatInteractions(loader, settings, scan)
            val adapter = XposedHelpers.findClass(ADAPTER, loader)
            val message = XposedHelpers.findClass(MESSAGE, loader)
            val bind = adapter.declaredMethods.single {
                it.name == BIND && it.parameterCount == 2 && it.parameterTypes[1] == Int::class.javaPrimitiveType && !it.isBridge
            }
            val recycled = adapter.declaredMethods.single { it.name == RECYCLED && it.parameterCount == 1 && !it.isBridge }
            val attached = adapter.declaredMethods.single { it.name == ATTACHED && it.parameterCount == 1 && !it.isBridge }
            val item = adapter.getMethod(ITEM, Int::class.javaPrimitiveType)
            val sentAt = message.getMethod(CREATED_AT)
            require(sentAt.returnType == Long::class.javaPrimitiveType) { "message send time is not long" }
            XposedBridge.hookMethod(bind, object : XC_MethodHook() {
                override fun afterHookedMethod(param: MethodHookParam) {
                    if (param.hasThrowable()) return
                    try {
                        val row = itemView(param.args[0]) ?: return
                        val bound = item.invoke(param.thisObject, param.args[1])?.takeIf(message::isInstance) ?: return
                        interactions.onBound(row, bound, param.thisObject)
                        showSendTime(row, sentAt.invoke(bound) as Long)
                    } catch (e: Exception) {
                        log("row bind failed: ${e.javaClass.simpleName}")
                    }
                }
            })
            XposedBridge.hookMethod(recycled, object : XC_MethodHook() {
                override fun beforeHookedMethod(param: MethodHookParam) {
                    itemView(param.args[0])?.let(interactions::onRecycled)
                }
            })
            // The list and the adapter meet here, before any row is bound, so the swipe listener
            // does not depend on a bound row already having a parent.
            XposedBridge.hookMethod(attached, object : XC_MethodHook() {
                override fun afterHookedMethod(param: MethodHookParam) {
                    (param.args[0] as? ViewGroup)?.let { interactions.onListAvailable(it, param.thisObject) }
                }
            })
            interactions.install()
            log("chat rows ready ${adapter.simpleName}.${bind.name}/${recycled.name}")
        } catch (e: Throwable) {
            log("chat rows unavailable: ${e.javaClass.simpleName}")
        }
    }

    private fun itemView(holder: Any?): View? =
        holder?.let { runCatching { XposedHelpers.getObjectField(it, ITEM_VIEW) as? View }.getOrNull() }

    /**
     * The label is found again by its tag, so binding a row again reuses it. With the feature off
     * the label is hidden.
     */
    private fun showSendTime(row: View, sentAt: Long) {
        val label = row.findViewWithTag<TextView>(TIME_TAG)
        if (!settings.features.showMessageSendTime || sentAt <= 0L) {
            label?.visibility = View.GONE
            return
        }
        val group = row as? ViewGroup ?: return
        val view = label ?: TextView(group.context).apply {
            tag = TIME_TAG
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f)
            setTextColor(Color.GRAY)
            group.addView(this)
        }
        view.text = SimpleDateFormat(TIME_FORMAT, Locale.getDefault()).format(Date(sentAt))
        view.visibility = View.VISIBLE
    }

    private fun installViewOnce() {
        runCatching {
            val message = XposedHelpers.findClass(MESSAGE, loader)
            val text = scan.optional("view-once-text", loader) ?: error("view-once-text query did not match")
            require(text.returnType == String::class.java && text.parameterTypes.contentEquals(arrayOf(message))) {
                "view-once text is not (Message) String"
            }
            val content = message.getMethod(CONTENT)
            XposedBridge.hookMethod(text, object : XC_MethodHook() {
                override fun beforeHookedMethod(param: MethodHookParam) {
                    // The message's own content replaces whatever the host would show once viewed.
                    if (!settings.features.keepViewOnceMessages) return
                    (param.args[0]?.let(content::invoke) as? String)?.let { param.result = it }
                }
            })
            log("view-once text kept")
        }.onFailure { log("view-once text unavailable: ${it.javaClass.simpleName}") }
        installVoid("view-once-mark", "view-once mark", scan.optional("view-once-mark", loader)) {
            settings.features.keepViewOnceMessages
        }
    }

    private fun installRecall() {
        val handler = runCatching {
            XposedHelpers.findClass(RECALL_HANDLER, loader).declaredMethods.single { it.name == RECALL && it.parameterCount == 1 }
        }.getOrNull()
        installVoid("recall", "message recall", handler) { settings.features.preventMessageRecall }
    }

    private fun installRecallState() {
        runCatching {
            val recalled = XposedHelpers.findClass(MESSAGE, loader).getMethod(IS_RECALLED)
            require(recalled.returnType == Boolean::class.javaPrimitiveType) { "recall state is not boolean" }
            XposedBridge.hookMethod(recalled, object : XC_MethodHook() {
                override fun beforeHookedMethod(param: MethodHookParam) {
                    // The host reads every message as not recalled, so it keeps showing them.
                    if (settings.features.preventMessageRecall2) param.result = false
                }
            })
            log("message recall state held back")
        }.onFailure { log("message recall state unavailable: ${it.javaClass.simpleName}") }
    }

    private fun installVoid(key: String, label: String, target: Method?, enabled: () -> Boolean) {
        runCatching {
            val method = target ?: error("$key did not match")
            require(method.returnType == Void.TYPE) { "$label is not void" }
            XposedBridge.hookMethod(method, object : XC_MethodHook() {
                override fun beforeHookedMethod(param: MethodHookParam) {
                    // A result set before the call skips the original body.
                    if (enabled()) param.result = null
                }
            })
            log("$label held back")
        }.onFailure { log("$label unavailable: ${it.javaClass.simpleName}") }
    }

    private fun log(message: String) {
        // Only the first MAX_LOGS messages are written; later calls still increment the counter.
        if (diagnostics.getAndIncrement() < MAX_LOGS) XposedBridge.log("DTC chat $message")
    }

    private companion object {
        const val ADAPTER = "com.ss.android.ugc.aweme.im.business.chat.msgcell.common.CellComposeAdapter"
        const val MESSAGE = "com.bytedance.im.core.model.Message"
        const val RECALL_HANDLER = "com.bytedance.im.core.model.MessageRecallHandler"
        const val BIND = "onBindViewHolder"
        const val RECYCLED = "onViewRecycled"
        const val ATTACHED = "onAttachedToRecyclerView"
        const val ITEM = "getItem"
        const val ITEM_VIEW = "itemView"
        const val CREATED_AT = "getCreatedAt"
        const val CONTENT = "getContent"
        const val RECALL = "onRecall"
        const val IS_RECALLED = "isRecalled"
        const val TIME_TAG = "dtc-send-time"
        const val TIME_FORMAT = "yyyy-MM-dd HH:mm"
        const val MAX_LOGS = 12
    }
}
