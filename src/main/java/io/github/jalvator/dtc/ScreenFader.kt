package io.github.jalvator.dtc

import android.os.Handler
import android.os.Looper
import android.view.View
import java.util.WeakHashMap

/**
 * Hides or dims captured views by changing their alpha, remembering each view's
 * original alpha so it can be put back.
 *
 * [hide] zeroes every captured view; [restore] brings hidden views back to their
 * held opacity or original alpha; [opacity] applies or clears a per-view alpha;
 * [restoreOpacity] drops every held opacity.
 */
class ScreenFader {

    private val main: Handler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * original is the alpha seen on first capture, opacity a held per-view alpha, and clean marks
     * a view zeroed by hide.
     */
    private data class Saved(val original: Float, var opacity: Float? = null, var clean: Boolean = false)
    /**
     * Weak keys let a collected view drop out without an explicit restore.
     */
    private val saved = WeakHashMap<View, Saved>()

    private fun ui(block: () -> Unit) {
        /**
         * Off the main thread the block is posted rather than run, so its changes land later, in
         * posting order.
         */
        if (Looper.myLooper() == Looper.getMainLooper()) block() else main.post(block)
    }

    fun hide(plan: CleanPlan) {
        ui {
            // Any earlier clean state is undone first, so views missing from the new plan
            // reappear.
            restoreCleanNow()
            for (view in plan.views.filterIsInstance<View>()) {
                // getOrPut keeps the first recorded alpha, so hiding twice never stores 0 as the
                // original.
                val entry = saved.getOrPut(view) { Saved(view.alpha) }
                entry.clean = true
                view.alpha = 0f
            }
        }
    }

    fun opacity(views: List<Any>, alpha: Float?) {
        ui {
            for (view in views.filterIsInstance<View>()) {
                val entry = saved.getOrPut(view) { Saved(view.alpha) }
                entry.opacity = alpha
                // A clean view stays at 0; its new opacity takes effect on restore.
                view.alpha = if (entry.clean) 0f else (alpha ?: entry.original)
            }
            saved.entries.removeAll { it.value.opacity == null && !it.value.clean }
        }
    }
    // entries with no opacity left are released; a [hide] (clean) entry stays until [restore]

    fun restore() {
        ui {
            restoreCleanNow()
        }
    }
    // this is only for the full-screen clean state; an opacity that was already held is left untouched

    fun restoreOpacity() {
        ui {
            for ((view, entry) in saved) {
                entry.opacity = null
                view.alpha = if (entry.clean) 0f else entry.original
            }
            saved.entries.removeAll { !it.value.clean }
        }
    }

    private fun restoreCleanNow() {
        for ((view, entry) in saved) {
            if (!entry.clean) continue
            entry.clean = false
            view.alpha = entry.opacity ?: entry.original
        }
        saved.entries.removeAll { it.value.opacity == null && !it.value.clean }
    }
    // a clean view with no standing opacity has done its only job and is pruned here
}
