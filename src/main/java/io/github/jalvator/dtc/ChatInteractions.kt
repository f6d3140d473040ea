/*
 * Adds a "+1" repeat button beside chat bubbles and a swipe-to-reply gesture on the message list,
 * reaching the host app's classes through reflection and Xposed. install() resolves the reflective
 * targets once, and a feature stays off when its lookup fails, which leaves repeatSender or
 * replyStep null. onBound stores the row's current message in a weak map, then either shows the
 * button or attaches one touch-listener proxy to the enclosing RecyclerView. Both actions read
 * that map when they fire, so onRecycled must run when a row is reused. Diagnostics stop after
 * MAX_LOGS messages.
 */
package io.github.jalvator.dtc

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.SystemClock
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import de.robv.android.xposed.XposedBridge
import de.robv.android.xposed.XposedHelpers

import java.lang.ref.WeakReference
import java.lang.reflect.Constructor
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.util.WeakHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * Adds opt-in Repeat and reply-by-swipe to DM bubbles.
 */
class ChatInteractions(
    private val loader: ClassLoader,
    private val settings: Settings.Host,
    private val scan: Queries.Scan,
) {
    /**
     * repeatSender and replyStep work as readiness flags: they stay null when a feature is
     * disabled at install time or its lookup throws.
     */
    private var repeatSender: ChatRepeatSender? = null
    private var replyBinding: ChatReplyBinding? = null
    private var replyProvider: Constructor<*>? = null
    private var replyStep: Method? = null
    /**
     * Set in installReply from the parameter count; it selects which of the two invoke forms
     * reply() uses.
     */
    private var replyWithSource = false
    /**
     * Counts every log() call, including suppressed ones, so only the first MAX_LOGS messages
     * reach the Xposed log.
     */
    private val diagnostics = AtomicInteger()
    /**
     * Weak keys let rows dropped by the list release their bindings, while onRecycled removes them
     * right away.
     */
    private val bindings = WeakHashMap<View, Binding>()
    /**
     * Lists that already carry the swipe proxy, with the proxy as the value; checking this map
     * stops every bind from adding another listener.
     */
    private val attachedLists = WeakHashMap<ViewGroup, Any>()

    /**
     * Settings are read only here, so turning a feature on later does not install it; onBound then
     * sees a null sender or step and skips it.
     */
    fun install() {
        if (settings.features.repeatMessage) installRepeat()
        if (settings.features.replyBySwipe) installReply()
    }

    /**
     * With both features off this acts like a recycle, clearing the binding and hiding any button.
     */
    fun onBound(row: View, message: Any, adapter: Any) {
        val features = settings.features
        if (!features.repeatMessage && !features.replyBySwipe) {
            onRecycled(row)
            return
        }
        bindings[row] = Binding(message, adapter)
        if (features.repeatMessage && repeatSender != null) addRepeat(row) else row.findViewWithTag<View>(REPEAT_TAG)?.visibility = View.GONE
        if (features.replyBySwipe && replyStep != null) {
            // Walks up the parents to the first ancestor that extends RecyclerView;
            // onListAvailable ignores lists it has already handled.
            generateSequence(row.parent) { it.parent }.filterIsInstance<ViewGroup>().firstOrNull { it.javaClass.isRecycler() }?.let { onListAvailable(it, adapter) }
        }
    }

    fun onRecycled(row: View) {
        bindings.remove(row)
        row.findViewWithTag<View>(REPEAT_TAG)?.apply { setOnClickListener(null); visibility = View.GONE }
    }

    private fun installRepeat() {
        try {
            // A query that does not match is turned into an exception, so the catch below logs it
            // and the feature stays off.
            val sender = scan.optional("send-message", loader) ?: error("send-message query did not match")
            repeatSender = ChatRepeatSender(sender, XposedHelpers.findClass(MESSAGE, loader), ::log)
            log("repeat sender ready ${sender.declaringClass.name}.${sender.name}(Message,Map,Listener,int,Error)")
        } catch (e: Exception) {
            log("repeat unavailable: ${e.javaClass.simpleName}")
        }
    }

    private fun addRepeat(row: View) {
        try {
            // The bubble is the first view in pre-order, depth-first order whose simple class name
            // is FixWidthFrameLayout; it also needs a LinearLayout parent, otherwise the row gets
            // no button.
            val bubble = row.descendants().firstOrNull { it.javaClass.simpleName == BUBBLE } ?: return
            val horizontal = bubble.parent as? LinearLayout ?: return
            // Reuses the button from an earlier bind, found by tag, so recycled rows never collect
            // duplicates; only a new button is styled and appended.
            val button = horizontal.findViewWithTag<RepeatButton>(REPEAT_TAG) ?: RepeatButton(horizontal.context).apply {
                tag = REPEAT_TAG
                text = "+1"
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
                setTextColor(Color.GRAY)
                gravity = Gravity.CENTER
                val density = resources.displayMetrics.density
                background = GradientDrawable().apply {
                    cornerRadius = 10f * density
                    setColor(Color.argb(32, 128, 128, 128))
                    // Stroke width is the density truncated, for example 2.75 gives 2 px; anything
                    // below 1 is raised to 1.
                    setStroke(density.toInt().coerceAtLeast(1), Color.argb(80, 128, 128, 128))
                }
                // At density 3 this gives 36 px of side padding and 9 px of top padding.
                val side = (12 * density).toInt()
                val top = (3 * density).toInt()
                setPadding(side, top, side, top)
                isClickable = true
                isFocusable = false
                horizontal.addView(this)
            }
            // Only a weak row reference is captured and the binding is looked up at tap time, so a
            // rebound row repeats its current message and a recycled row does nothing.
            val weakRow = WeakReference(row)
            button.setOnClickListener {
                if (!settings.features.repeatMessage) return@setOnClickListener
                val now = SystemClock.uptimeMillis()
                // Taps within 800 ms of the last accepted tap are ignored: 1000 is accepted, 1500
                // is rejected (500 < 800), 1900 is accepted (900). lastTap changes only on
                // accepted taps.
                if (button.lastTap?.let { now - it < DEBOUNCE_MS } == true) return@setOnClickListener
                val current = weakRow.get() ?: return@setOnClickListener
                val binding = bindings[current] ?: return@setOnClickListener
                button.lastTap = now
                repeatSender?.repeat(binding.message)
            }
            button.visibility = View.VISIBLE
        } catch (e: Exception) {
            log("repeat row failed: ${e.javaClass.simpleName}")
        }
    }

    /**
     * Needs both queries to match. The reply method must return void and take (Message, boolean)
     * or (Message, String, boolean), and its class needs exactly one constructor taking the
     * chat-logic method's declaring class.
     */
    private fun installReply() {
        try {
            val chatLogic = scan.optional("chat-logic", loader) ?: error("chat-logic query did not match")
            val replyQuery = scan.optional("reply-action", loader) ?: error("reply-action query did not match")
            val fragment = chatLogic.declaringClass
            val message = XposedHelpers.findClass(MESSAGE, loader)
            val simple = arrayOf<Class<*>>(message, Boolean::class.javaPrimitiveType!!)
            val sourceQualified = arrayOf<Class<*>>(message, String::class.java, Boolean::class.javaPrimitiveType!!)
            require(replyQuery.returnType == Void.TYPE && (replyQuery.parameterTypes.contentEquals(simple) || replyQuery.parameterTypes.contentEquals(sourceQualified))) { "unexpected reply step" }
            val provider = replyQuery.declaringClass.declaredConstructors.singleOrNull { it.parameterTypes.contentEquals(arrayOf<Class<*>>(fragment)) }
                ?: error("reply provider constructor not found")
            replyBinding = ChatReplyBinding(
                XposedHelpers.findClass(ADAPTER, loader),
                XposedHelpers.findClass(DELEGATE, loader),
                fragment,
            )
            provider.isAccessible = true
            replyProvider = provider
            replyWithSource = replyQuery.parameterCount == 3
            replyQuery.isAccessible = true
            // Assigned last: any earlier throw leaves the flag null and the feature off.
            replyStep = replyQuery
            log("swipe reply ready ${replyQuery.declaringClass.name}.${replyQuery.name} scope=adapter-controller")
        } catch (e: Exception) {
            log("swipe reply unavailable: ${e.javaClass.simpleName}")
        }
    }

    /**
     * Returns early when the feature is off, reply is unavailable, the view is not a RecyclerView,
     * or a listener is already attached.
     */
    fun onListAvailable(list: ViewGroup, adapter: Any) {
        if (!settings.features.replyBySwipe || replyStep == null || !list.javaClass.isRecycler() || attachedLists.containsKey(list)) return
        try {
            val listenerType = XposedHelpers.findClass(LISTENER, loader)
            val weakList = WeakReference(list)
            val gesture = ChatSwipeGesture()
            // Per-list gesture state shared across proxy calls; the row and message are captured
            // on down so the release acts on what was under the finger when the touch began.
            var downRow: WeakReference<View>? = null
            var downMessage: WeakReference<Any>? = null
            val touchListener = Proxy.newProxyInstance(listenerType.classLoader, arrayOf(listenerType)) { proxy, method, args ->
                when (method.name) {
                    "onInterceptTouchEvent" -> {
                        val currentList = weakList.get()
                        val event = args?.getOrNull(1) as? MotionEvent
                        if (currentList != null && event != null && settings.features.replyBySwipe) {
                            when (event.actionMasked) {
                                MotionEvent.ACTION_DOWN -> {
                                    val row = currentList.rowAt(event.x, event.y)
                                    downRow = row?.let(::WeakReference)
                                    // The message recorded here is compared by identity in reply()
                                    // to catch a row rebound mid-gesture.
                                    downMessage = row?.let(bindings::get)?.message?.let(::WeakReference)
                                    gesture.down(event.x, event.y)
                                }
                                MotionEvent.ACTION_UP -> {
                                    val fired = gesture.up(event.x, event.y, currentList.width)
                                    val row = downRow?.get()
                                    val boundMessage = downMessage?.get()
                                    downRow = null
                                    downMessage = null
                                    if (fired && row != null && boundMessage != null) reply(row, boundMessage)
                                }
                                // A second pointer or a cancel drops the gesture, so multi-touch
                                // never triggers a reply.
                                MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_POINTER_DOWN -> {
                                    gesture.cancel(); downRow = null; downMessage = null
                                }
                            }
                        }
                        // Returning false never intercepts, so the list keeps scrolling and rows
                        // still get their touches; the swipe is only observed.
                        false
                    }
                    "equals" -> proxy === args?.getOrNull(0)
                    "hashCode" -> System.identityHashCode(proxy)
                    "toString" -> "DTC chat swipe"
                    else -> null
                }
            }
            // Registered by reflection because the RecyclerView and listener types come from the
            // target class loader.
            list.javaClass.getMethod("addOnItemTouchListener", listenerType).invoke(list, touchListener)
            attachedLists[list] = touchListener
            log("swipe listener attached list=${list.javaClass.simpleName} adapter=${adapter.javaClass.simpleName}")
        } catch (e: Exception) {
            log("swipe attach failed: ${e.javaClass.simpleName}")
        }
    }

    /**
     * Compares names along the superclass chain, so subclasses match and no Class object from the
     * target loader is needed.
     */
    private fun Class<*>.isRecycler(): Boolean {
        var current: Class<*>? = this
        while (current != null) {
            if (current.name == RECYCLER) return true
            current = current.superclass
        }
        return false
    }

    /**
     * Hit-tests from the last child to the first, so the topmost drawn child wins; hidden or fully
     * transparent children are skipped, and the edges count as inside.
     */
    private fun ViewGroup.rowAt(x: Float, y: Float): View? {
        for (index in childCount - 1 downTo 0) {
            val child = getChildAt(index)
            if (child.visibility == View.VISIBLE && child.alpha > 0f &&
                x >= child.x && x <= child.x + child.width &&
                y >= child.y && y <= child.y + child.height
            ) return child
        }
        return null
    }

    /**
     * Checks again at release time: the feature must still be on, the row still bound to the same
     * message instance, and the adapter still reachable.
     */
    private fun reply(row: View, expectedMessage: Any) {
        if (!settings.features.replyBySwipe) return
        val current = bindings[row]
        if (current == null) { log("reply skipped: row recycled"); return }
        if (current.message !== expectedMessage) { log("reply skipped: row rebound during gesture"); return }
        val adapter = current.adapter.get()
        if (adapter == null) { log("reply skipped: adapter released"); return }
        val activity = row.context.ancestors().filterIsInstance<Activity>().firstOrNull()
        // Inside an activity with this simple name the swipe is dropped silently.
        if (activity?.javaClass?.simpleName == "ShareMergeShowActivity") return
        val step = replyStep ?: return
        val provider = replyProvider ?: return
        try {
            val logic = replyBinding?.forAdapter(adapter)
            if (logic == null) { log("reply skipped: adapter logic unavailable"); return }
            // A new action object is built for each swipe around the logic object for this
            // adapter.
            val action = provider.newInstance(logic)
            if (replyWithSource) step.invoke(action, current.message, "click_menu_reply", false)
            else step.invoke(action, current.message, false)
            log("reply action invoked scope=adapter-controller")
        } catch (e: Exception) {
            // Unwraps the reflective wrapper so the log names the exception the target method
            // threw.
            val actual = (e as? InvocationTargetException)?.targetException ?: e
            log("reply failed: ${actual.javaClass.simpleName}")
        }
    }

    /**
     * Pre-order, depth-first list that includes the starting view.
     */
    private fun View.descendants(): List<View> = buildList {
        fun walk(view: View) { add(view); if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i)) }
        walk(this@descendants)
    }

    /**
     * Follows ContextWrapper base contexts and stops at a non-wrapper, a null base, or a wrapper
     * whose base is itself, which would otherwise loop forever.
     */
    private fun Context.ancestors(): Sequence<Context> = generateSequence(this) { current ->
        (current as? ContextWrapper)?.baseContext?.takeIf { it !== current }
    }

    private fun log(message: String) {
        if (diagnostics.getAndIncrement() < MAX_LOGS) XposedBridge.log("DTC chat $message")
    }

    /**
     * Holds the message strongly and the adapter weakly, so a binding never keeps an adapter
     * alive.
     */
    private class Binding(val message: Any, adapter: Any) {
        val adapter = WeakReference(adapter)
    }

    private class RepeatButton(context: Context) : TextView(context) {
        /**
         * Time of the last accepted tap in uptime milliseconds; null until the first tap.
         */
        var lastTap: Long? = null
    }

    private companion object {
        const val ADAPTER = "com.ss.android.ugc.aweme.im.business.chat.msgcell.common.CellComposeAdapter"
        const val RECYCLER = "androidx.recyclerview.widget.RecyclerView"
        const val LISTENER = "$RECYCLER\$OnItemTouchListener"
        const val DELEGATE = "X.0lLi"
        const val MESSAGE = "com.bytedance.im.core.model.Message"
        const val BUBBLE = "FixWidthFrameLayout"
        const val REPEAT_TAG = "dtc-repeat"
        const val DEBOUNCE_MS = 800L
        const val MAX_LOGS = 40
    }
}
