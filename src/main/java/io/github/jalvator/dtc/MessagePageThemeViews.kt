/*
 * Recolors the text and toolbar icons of two message-list fragments to match the current night
 * mode, using Xposed hooks. When a fragment creates its view, a Watch attaches listeners to that
 * view's tree. Layout, scroll and visibility events mark the Watch dirty, and a pre-draw pass then
 * walks the tree, skipping embedded chat fragment roots. The walk registers each text view in
 * `renderers`, so the `onDraw` hooks can re-apply colors just before painting. The `watches` and
 * `renderers` maps tie views to their Watch, and `close` must run when the view is destroyed so
 * listeners and entries are dropped.
 */
package io.github.jalvator.dtc

import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Canvas
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.Layout
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.res.ResourcesCompat
import de.robv.android.xposed.XC_MethodHook
import de.robv.android.xposed.XposedBridge
import de.robv.android.xposed.XposedHelpers
import java.lang.ref.WeakReference
import java.util.WeakHashMap

/**
 * `mode` returning null suppresses all rendering; MODE_NIGHT_YES selects dark colors and any other
 * value selects light ones. `surfaces`, when given, is called once per mode change for each Watch.
 */
internal class MessagePageThemeViews(
    private val loader: ClassLoader,
    private val mode: () -> Int?,
    private val report: (String, Throwable) -> Unit,
    private val log: (String) -> Unit,
    private val surfaces: ((View, Boolean) -> Unit)? = null,
) {
    private val main = Handler(Looper.getMainLooper())
    /**
     * Keyed weakly by fragment instance, so a fragment that is collected without `onDestroyView`
     * also drops its entry.
     */
    private val watches = WeakHashMap<Any, Watch>()
    /**
     * Maps each visited text view to the Watch that last walked it; the `onDraw` hook only
     * recolors views found here.
     */
    private val renderers = WeakHashMap<View, WeakReference<Watch>>()
    /**
     * Remembers the night mode last applied to each toolbar icon, so its drawable is reloaded only
     * when the mode actually changes.
     */
    private val iconModes = WeakHashMap<ImageView, Int>()
    /**
     * Caps `onDraw` logging: `drawReports++ < 8` is true for counts 0 through 7, so at most eight
     * lines are logged.
     */
    private var drawReports = 0
    private val lightText by lazy {
        XposedHelpers.findClass("com.ss.android.ugc.aweme.im.widget.IMLightTextView", loader)
    }
    private val layouts by lazy {
        MessageLayoutRefresh(lightText)
    }
    /**
     * Field names probed on `lightText` views for cached Layout objects whose paint can keep a
     * stale color.
     */
    private val layoutFields = listOf("mPreComputedStaticLayout", "staticLayout", "boringLayout")

    fun install() {
        listOf("MessagesFragment3", "MessagesFragment5").forEach { name ->
            val fragment = XposedHelpers.findClass(
                "com.ss.android.ugc.aweme.im.sdk.module.session.rips.$name", loader
            )
            XposedBridge.hookMethod(
                fragment.getDeclaredMethod("onViewCreated", View::class.java, Bundle::class.java),
                object : XC_MethodHook() {
                    override fun afterHookedMethod(param: MethodHookParam) {
                        // Skips the Watch when the original `onViewCreated` threw, since the view
                        // may be half set up.
                        if (param.hasThrowable()) return
                        val view = param.args[0] as? View ?: return
                        // Closes any earlier Watch for the same fragment first, so its listeners
                        // do not stay on an old view tree.
                        watches.remove(param.thisObject)?.close()
                        watches[param.thisObject] = Watch(param.thisObject, view)
                    }
                }
            )
            // Runs before the original, so listeners are removed while the view is still attached.
            XposedBridge.hookMethod(fragment.getMethod("onDestroyView"), object : XC_MethodHook() {
                override fun beforeHookedMethod(param: MethodHookParam) {
                    watches.remove(param.thisObject)?.close()
                }
            })
            XposedBridge.hookMethod(
                fragment.getDeclaredMethod("onHiddenChanged", Boolean::class.javaPrimitiveType!!),
                object : XC_MethodHook() {
                    override fun afterHookedMethod(param: MethodHookParam) {
                        // `false` means the fragment became visible again, so an immediate pass is
                        // requested.
                        if (param.args[0] == false) watches[param.thisObject]?.dirty(true)
                    }
                }
            )
            if (name == "MessagesFragment3") {
                XposedBridge.hookMethod(
                    fragment.getDeclaredMethod("dL", View::class.java),
                    object : XC_MethodHook() {
                        override fun afterHookedMethod(param: MethodHookParam) {
                            // Acts only when the original returned true and its argument is this
                            // Watch's root view.
                            if (!param.hasThrowable() && param.result == true) {
                                watches[param.thisObject]?.takeIf { it.owns(param.args[0]) }?.dirty(true)
                            }
                        }
                    }
                )
            }
        }
        listOf(TextView::class.java, lightText).forEach { type ->
            XposedBridge.hookMethod(
                type.getDeclaredMethod("onDraw", Canvas::class.java),
                object : XC_MethodHook() {
                    // The `onDraw` hooks pass `drawing = true`, so `refreshText` does not
                    // invalidate a view that is already being drawn.
                    override fun beforeHookedMethod(param: MethodHookParam) {
                        val view = param.thisObject as? View ?: return
                        val watch = renderers[view]?.get() ?: return
                        val mode = mode() ?: return
                        // Re-checks the view, because a registered view may since have moved into
                        // an excluded chat subtree, or the root may be hidden.
                        if (!watch.contains(view)) return
                        try {
                            if (refreshText(view, mode == AppCompatDelegate.MODE_NIGHT_YES, true) && drawReports++ < 8) {
                                log("message final paint class=${view.javaClass.simpleName} id=${view.id} " +
                                    "mode=$mode")
                            }
                        } catch (e: Exception) {
                            report("message final renderer", e)
                        }
                    }
                }
            )
        }
    }

    /**
     * Recolors a freshly bound subtree right away, then schedules a full immediate pass. This does
     * nothing when the mode is null or no Watch contains `root`.
     */
    fun refreshBound(root: View) {
        val mode = mode() ?: return
        try {
            val watch = watches.values.firstOrNull { it.contains(root) } ?: return
            refresh(root, mode == AppCompatDelegate.MODE_NIGHT_YES, emptySet(), watch)
            watch.dirty(true)
        } catch (e: Exception) {
            report("bound message rendering", e)
        }
    }

    /**
     * Walks the parent chain and stops at the first non-View parent; this returns true for `root`
     * itself and for any of its descendants.
     */
    private fun inside(view: View?, root: View): Boolean {
        var current: View? = view
        while (current != null) {
            if (current === root) return true
            current = current.parent as? View
        }
        return false
    }

    /**
     * Collects the views of child fragments from the chat package, recursing through the child
     * managers of every other fragment. The children of chat fragments are not searched further.
     */
    private fun chatRoots(fragment: Any?): Set<View> {
        fragment ?: return emptySet()
        val result = HashSet<View>()
        fun visit(manager: Any?) {
            manager ?: return
            val fragments = XposedHelpers.callMethod(manager, "getFragments") as? List<*> ?: return
            fragments.filterNotNull().forEach { child ->
                if (child.javaClass.name.startsWith("com.ss.android.ugc.aweme.im.business.chat.")) {
                    (XposedHelpers.callMethod(child, "getView") as? View)?.let(result::add)
                } else {
                    visit(XposedHelpers.callMethod(child, "getChildFragmentManager"))
                }
            }
        }
        visit(XposedHelpers.callMethod(fragment, "getChildFragmentManager"))
        return result
    }

    /**
     * Depth-first recolor of the tree under `root`, counting visited text nodes and changes for
     * the log.
     */
    private fun refresh(root: View, dark: Boolean, excluded: Set<View>, watch: Watch): Stats {
        val stats = Stats()
        fun visit(view: View) {
            // An invisible view is skipped together with all of its children, and EditTexts are
            // never touched.
            if (view in excluded || view.visibility != View.VISIBLE || view is EditText) return
            if (view is TextView || lightText.isInstance(view)) {
                // Registers the view before recoloring, so the draw hook can still handle it if
                // this attempt throws.
                renderers[view] = WeakReference(watch)
                // Views that match `lightText` but are not TextViews are counted as `native`.
                if (view is TextView) stats.text++ else stats.native++
                try {
                    if (refreshText(view, dark, false)) stats.changed++
                } catch (e: Exception) {
                    report("message text node", e)
                }
            }
            if (view is ImageView) {
                try {
                    if (refreshToolbarIcon(view, dark)) stats.changed++
                } catch (e: Exception) {
                    report("message toolbar node", e)
                }
                // Only non-stateful tints are rewritten, because a single-color list replaces the
                // whole tint.
                try {
                    val tint = view.imageTintList
                    if (tint != null && !tint.isStateful) {
                        val color = SessionThemeColors.foreground(tint.defaultColor, dark)
                        if (color != tint.defaultColor) {
                            view.imageTintList = ColorStateList.valueOf(color)
                            stats.changed++
                        }
                    }
                } catch (e: Exception) {
                    report("message icon tint", e)
                }
            }
            if (view is ViewGroup) for (index in 0 until view.childCount) visit(view.getChildAt(index))
        }
        visit(root)
        return stats
    }

    /**
     * Returns true when any color was changed. For a TextView, the text color, the plain color
     * spans and the current layout's paint are each checked, since the paint can hold a color
     * other than `currentTextColor`.
     */
    private fun refreshText(view: View, dark: Boolean, drawing: Boolean): Boolean {
        if (view is EditText) return false
        if (view is TextView) {
            val current = view.currentTextColor
            val color = SessionThemeColors.foregroundFor(view.id, current, dark)
            val spans = correctedSpans(view.text, dark)
            // Computed before applying, because `setTextColor` changes `currentTextColor`.
            var changed = color != current || spans != null
            if (color != current) view.setTextColor(color)
            if (spans != null) view.text = spans
            view.layout?.let {
                val layoutColor = SessionThemeColors.foregroundFor(view.id, it.paint.color, dark)
                if (it.paint.color != layoutColor) {
                    it.paint.color = layoutColor
                    changed = true
                }
            }
            return changed
        }
        if (!lightText.isInstance(view)) return false
        val paint = XposedHelpers.callMethod(view, "getTextPaint") as TextPaint
        val color = SessionThemeColors.foregroundFor(view.id, paint.color, dark)
        val original = XposedHelpers.getObjectField(view, "mOriginText") as? CharSequence
        // A null `mOriginText` is treated as empty text, which yields no span correction.
        val corrected = correctedSpans(original ?: "", dark)
        val layoutNeedsUpdate = layoutFields.any {
            val layout = XposedHelpers.getObjectField(view, it) as? Layout ?: return@any false
            SessionThemeColors.foregroundFor(view.id, layout.paint.color, dark) != layout.paint.color
        }
        // Returns early when nothing differs, so repeated `onDraw` calls cost only a few
        // comparisons.
        if (paint.color == color && corrected == null && !layoutNeedsUpdate) return false
        if (paint.color != color) XposedHelpers.callMethod(view, "setTextColor", color)
        corrected?.let {
            // Passes the corrected text to `LIZJ` along with the view's current `mDesireWidth`
            // value.
            XposedHelpers.callMethod(view, "LIZJ", it, XposedHelpers.getObjectField(view, "mDesireWidth"), null)
        }
        // Rebuild the cached layouts in place; fall back to a full layout pass.
        val width = (view.width - view.paddingLeft - view.paddingRight).coerceAtLeast(0)
        if (!layouts.rebuild(view, width)) view.requestLayout()
        // Skipped while drawing, to avoid queuing another draw from inside `onDraw`.
        if (!drawing) view.invalidate()
        return true
    }

    /**
     * Swaps the drawable for three known toolbar ids. The drawable is loaded through a context
     * whose night bits are forced to match `dark`; other ids return false.
     */
    private fun refreshToolbarIcon(view: ImageView, dark: Boolean): Boolean {
        val mode = if (dark) AppCompatDelegate.MODE_NIGHT_YES else AppCompatDelegate.MODE_NIGHT_NO
        val resource = when (view.id) {
            R.id.bpr -> 2131247478
            R.id.btp -> 2131247107
            R.id.buj -> 2131247063
            else -> return false
        }
        if (iconModes[view] == mode) return false
        // Uses a copied Configuration so the view's own resources are not changed.
        val context = view.context.createConfigurationContext(Configuration(view.context.resources.configuration).apply {
            uiMode = SystemThemeModes.rewrite(uiMode, if (dark) Configuration.UI_MODE_NIGHT_YES else
                Configuration.UI_MODE_NIGHT_NO)
        })
        // The theme is copied from the view and then rebased, so its attributes resolve against
        // the forced night configuration.
        val theme = context.resources.newTheme().apply {
            setTo(view.context.theme)
            ResourcesCompat.ThemeCompat.rebase(this)
        }
        view.setImageDrawable(context.resources.getDrawable(resource, theme))
        iconModes[view] = mode
        return true
    }

    /**
     * Returns null when the text is not Spanned or no span changes color. The copy is made only at
     * the first change, and spans are re-added at the positions and flags read from the original.
     */
    private fun correctedSpans(text: CharSequence, dark: Boolean): SpannableStringBuilder? {
        val spanned = text as? Spanned ?: return null
        var updated: SpannableStringBuilder? = null
        spanned.getSpans(0, spanned.length, ForegroundColorSpan::class.java).forEach { span ->
            if (span.javaClass != ForegroundColorSpan::class.java) return@forEach
            val color = SessionThemeColors.foreground(span.foregroundColor, dark)
            if (color != span.foregroundColor) {
                if (updated == null) updated = SpannableStringBuilder(spanned)
                updated!!.removeSpan(span)
                updated!!.setSpan(
                    ForegroundColorSpan(color), spanned.getSpanStart(span), spanned.getSpanEnd(span),
                    spanned.getSpanFlags(span)
                )
            }
        }
        return updated
    }

    private fun safely(stage: String, action: () -> Unit): Boolean = try {
        action()
        true
    } catch (e: Exception) {
        report(stage, e)
        false
    }

    /**
     * Holds the fragment, root and observer weakly, so a Watch never keeps the fragment or its
     * view alive.
     */
    private inner class Watch(fragment: Any, view: View) {
        private val owner = WeakReference(fragment)
        private val root = WeakReference(view)
        /**
         * The observer seen at construction can differ from the one the view returns later, so
         * `close` removes listeners from both.
         */
        private val originalObserver = WeakReference(view.viewTreeObserver)
        private val state = MessageRefreshState()
        /**
         * Chat roots from the last pass, used by `contains` to keep draw-time recoloring out of
         * chat fragments.
         */
        private var excluded: List<WeakReference<View>> = emptyList()
        private var closed = false
        private var failedPasses = 0
        private var lastLoggedMode: Int? = null
        private var lastSurfaceMode: Int? = null
        /**
         * Only triggers a redraw; the real work happens in the pre-draw listener.
         */
        private val wake = Runnable { if (!closed) root.get()?.postInvalidateOnAnimation() }
        private val layout = ViewTreeObserver.OnGlobalLayoutListener { dirty() }
        private val scroll = ViewTreeObserver.OnScrollChangedListener { dirty() }
        /**
         * Always returns true, so drawing is never cancelled. A null delay means nothing is
         * pending, a positive delay reschedules the wake, and otherwise the pass runs.
         */
        private val draw = ViewTreeObserver.OnPreDrawListener {
            val view = root.get()
            val mode = mode()
            if (closed || view == null || !view.isShown || mode == null) return@OnPreDrawListener true
            val now = SystemClock.uptimeMillis()
            val delay = state.delay(now, mode) ?: return@OnPreDrawListener true
            if (delay > 0L) {
                schedule(delay)
                return@OnPreDrawListener true
            }
            // Marked as consumed before the work; a failure re-requests explicitly below.
            state.consumed(now, mode)
            main.removeCallbacks(wake)
            try {
                val chats = chatRoots(owner.get())
                excluded = chats.map { WeakReference(it) }
                val stats = refresh(view, mode == AppCompatDelegate.MODE_NIGHT_YES, chats, this)
                if (lastSurfaceMode != mode) {
                    lastSurfaceMode = mode
                    surfaces?.invoke(view, mode == AppCompatDelegate.MODE_NIGHT_YES)
                }
                if (lastLoggedMode != mode) {
                    log("message visible render mode=$mode text=${stats.text} " +
                        "native=${stats.native} changed=${stats.changed}")
                    lastLoggedMode = mode
                }
            } catch (e: Exception) {
                report("visible message rendering", e)
                // `failedPasses++ < 2` allows two retries 120 ms apart; a third straight failure
                // waits for the next dirty event. Success resets the count.
                if (failedPasses++ < 2) {
                    state.request(true)
                    schedule(120L)
                }
                return@OnPreDrawListener true
            }
            failedPasses = 0
            true
        }

        /**
         * Listeners are added first, then an immediate pass is requested for the first render.
         */
        init {
            view.viewTreeObserver.addOnGlobalLayoutListener(layout)
            view.viewTreeObserver.addOnScrollChangedListener(scroll)
            view.viewTreeObserver.addOnPreDrawListener(draw)
            dirty(true)
        }

        fun owns(view: Any?): Boolean = root.get() === view

        fun contains(view: View): Boolean {
            val anchor = root.get()?.takeUnless { closed || !it.isShown } ?: return false
            // An excluded root that was already collected is treated as not excluding anything.
            return inside(view, anchor) && excluded.none { (inside(view, it.get() ?: return@none false)) }
        }

        /**
         * When the mode is null, the request is recorded but no wake is scheduled.
         */
        fun dirty(immediate: Boolean = false) {
            if (closed) return
            state.request(immediate)
            val mode = mode() ?: return
            state.delay(SystemClock.uptimeMillis(), mode)?.let(::schedule)
        }

        private fun schedule(delay: Long) {
            // Removing first keeps at most one pending wake.
            main.removeCallbacks(wake)
            main.postDelayed(wake, delay)
        }

        /**
         * Idempotent. It drops the renderers entries that point here, so the draw hooks stop.
         * Listeners are removed from each distinct observer that is still alive.
         */
        fun close() {
            if (closed) return
            closed = true
            state.close()
            main.removeCallbacks(wake)
            renderers.entries.removeAll { it.value.get() === this }
            listOfNotNull(originalObserver.get(), root.get()?.viewTreeObserver).distinct().forEach {
                if (it.isAlive) {
                    it.removeOnGlobalLayoutListener(layout)
                    it.removeOnScrollChangedListener(scroll)
                    it.removeOnPreDrawListener(draw)
                }
            }
        }
    }

    /**
     * Per-pass counters that are used only for the mode-change log line.
     */
    private class Stats(
        var text: Int = 0,
        var native: Int = 0,
        var changed: Int = 0,
    )
}
