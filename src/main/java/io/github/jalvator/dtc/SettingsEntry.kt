/*
 * Adds a row to a host app's settings screen that opens this module's own settings activity.
 * install resolves the host's row view class, its Context constructor and its setLeftText method
 * by reflection, then hooks the settings activity's onCreate. Each onCreate resets a per-activity
 * attempt count and posts inject to the main thread through schedule. inject uses settingsList to
 * find the list holding the host's rows, wraps one new row in a rounded container and inserts it.
 * Failed or detached attempts are re-posted until the retry limit, and all output goes through the
 * capped log.
 */
package io.github.jalvator.dtc

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Outline
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.LinearLayout
import de.robv.android.xposed.XC_MethodHook
import de.robv.android.xposed.XposedBridge
import java.lang.reflect.Constructor
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.util.WeakHashMap
import java.util.concurrent.atomic.AtomicInteger

class SettingsEntry(
    private val loader: ClassLoader,
) {
    /**
     * Filled in by install. If any lookup fails, no hook is registered, so inject never runs with
     * these unset.
     */
    private var itemType: Class<*>? = null
    private var createItem: Constructor<*>? = null
    private var setLeftText: Method? = null
    /**
     * Counts log calls so that only the first MAX_LOGS messages are written.
     */
    private val diagnostics = AtomicInteger()
    /**
     * Posts all view work to the main thread, which owns the activity's views.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Attempt count per activity. Weak keys let destroyed activities be collected, and schedule
     * ignores an activity that has no entry.
     */
    private val attempts = WeakHashMap<Activity, Int>()

    fun install() {
        try {
            itemType = Class.forName(COMMON_ITEM, false, loader)
            createItem = itemType!!.getConstructor(Context::class.java)
            // Walks the class and every superclass and takes the first non-static
            // setLeftText(CharSequence) declared anywhere, so an inherited or non-public method is
            // found. isAccessible lets it be invoked either way.
            setLeftText = generateSequence(itemType) { it.superclass }.filterNotNull()
                .flatMap { it.declaredMethods.asSequence() }
                .firstOrNull {
                    it.name == "setLeftText" &&
                        it.parameterTypes.contentEquals(arrayOf(CharSequence::class.java)) &&
                        !Modifier.isStatic(it.modifiers)
                }?.apply { isAccessible = true } ?: error("CommonItemView has no setLeftText(CharSequence)")

            // The hook is attempted only after the row type resolves. A failure at any step lands
            // in the catch and is logged, and no hook is added.
            val settingsActivity = Class.forName(SETTINGS_ACTIVITY, false, loader)
            val onCreate = settingsActivity.getDeclaredMethod("onCreate", Bundle::class.java)
            XposedBridge.hookMethod(
                onCreate,
                object : XC_MethodHook() {
                    override fun afterHookedMethod(param: MethodHookParam) {
                        // Skips activities whose onCreate threw, so no row is added to a screen
                        // that failed to build.
                        if (param.hasThrowable()) return
                        val activity = param.thisObject as? Activity ?: return
                        // Gives each onCreate a fresh set of attempts. The first one runs as soon
                        // as the main thread is free.
                        attempts[activity] = 0
                        schedule(activity, 0L)
                    }
                },
            )
            log("settings entry installed")
        } catch (e: Throwable) {
            log("settings entry unavailable: ${e.javaClass.simpleName}")
        }
    }

    private fun schedule(activity: Activity, delay: Long) {
        val attempt = attempts[activity] ?: return
        // Counts 0 through RETRIES pass, so one onCreate allows at most 7 posts, including
        // re-posts from inject's verify step.
        if (attempt > RETRIES) return
        attempts[activity] = attempt + 1
        main.postDelayed({
            // The activity may have finished during the delay, in which case its views are left
            // alone.
            if (activity.isFinishing || activity.isDestroyed) return@postDelayed
            // false means no list, no row or no window yet, so it tries again after
            // RETRY_DELAY_MS. An exception ends this chain of attempts and is only logged.
            runCatching { if (!inject(activity)) schedule(activity, RETRY_DELAY_MS) }
                .onFailure { log("settings entry failed: ${it.javaClass.simpleName}") }
        }, delay)
    }

    private fun inject(activity: Activity): Boolean {
        val root = activity.findViewById<ViewGroup>(android.R.id.content) ?: return false
        // A row from an earlier attempt counts as done only if it is attached, shown and has
        // height. Otherwise it is removed, so re-adding does not leave two rows.
        root.findViewWithTag<View>(TAG)?.let {
            if (it.isAttachedToWindow && it.isShown && it.height > 0) return true
            (it.parent as? ViewGroup)?.removeView(it)
        }
        val (list, canPin) = settingsList(root) ?: run {
            log("settings entry skipped: no settings rows")
            return false
        }
        val setter = setLeftText
        // Calls the host row's Context constructor found in install.
        val item = createItem?.newInstance(activity) as? View
        if (item == null) {
            log("settings entry skipped: row could not be created")
            return false
        }
        setter?.invoke(item, LABEL)
        item.isClickable = true
        item.setOnClickListener { openModuleSettings(activity) }
        // The tag lets later attempts find this row. The outline and clipToOutline round its
        // corners by 8 dp.
        val entryRow = LinearLayout(activity).apply {
            tag = TAG
            orientation = LinearLayout.VERTICAL
            background = ColorDrawable(Color.TRANSPARENT)
            outlineProvider =
                object : ViewOutlineProvider() {
                    override fun getOutline(
                        view: View,
                        outline: Outline,
                    ) {
                        outline.setRoundRect(0, 0, view.width, view.height, dp(activity, 8).toFloat())
                    }
                }
            clipToOutline = true
            addView(item, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        val params =
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                // Sets 16 dp on the left, top and right and 20 dp below.
                setMargins(dp(activity, 16), dp(activity, 16), dp(activity, 16), dp(activity, 20))
            }
        // With canPin the row goes first in the scroll list; otherwise it goes after the first
        // child. For example, childCount 0 gives index 0 and childCount 5 gives index 1.
        val index = if (canPin) 0 else minOf(1, list.childCount)
        list.addView(entryRow, index, params)
        log("settings entry injected class=${activity.javaClass.simpleName} container=${list.javaClass.simpleName} index=$index rows=${list.childCount}")
        // If the row has been detached by the time of this check, another attempt is scheduled.
        // If it is attached but not yet laid out, nothing more happens.
        main.postDelayed({
            when {
                entryRow.isAttachedToWindow && entryRow.isShown && entryRow.height > 0 -> log("settings entry visible")
                !entryRow.isAttachedToWindow || entryRow.parent == null ->
                    schedule(
                        activity,
                        0L,
                    )
            }
        }, VERIFY_DELAY_MS)
        // false when the list is not in a window yet, which makes schedule retry after
        // RETRY_DELAY_MS.
        return entryRow.isAttachedToWindow
    }

    // Prefers the shallowest vertical list inside a scroll view that holds settings rows,
    // otherwise the vertical list with the most direct settings rows.
    private fun settingsList(root: ViewGroup): Pair<LinearLayout, Boolean>? {
        // Returns null until install has set the row type.
        val rowType = itemType ?: return null
        val containers = ArrayList<LinearLayout>()
        val scrollables = LinkedHashMap<LinearLayout, Int>()
        // Uses an explicit stack of (view, has a ScrollView ancestor, depth) instead of recursion.
        // Children are pushed in reverse so they pop in layout order.
        val stack = ArrayDeque<Triple<View, Boolean, Int>>()
        stack.addLast(Triple(root, false, 0))
        var visited = 0
        // Stops after MAX_VIEWS views, so lists deeper in a very large tree are not considered.
        while (stack.isNotEmpty() && visited < MAX_VIEWS) {
            val (view, inScroll, depth) = stack.removeLast()
            visited++
            val nextScroll = inScroll || view.javaClass.name.contains("ScrollView")
            if (view is LinearLayout && view.orientation == LinearLayout.VERTICAL) {
                containers.add(view)
                if (inScroll) scrollables[view] = depth
            }
            if (view is ViewGroup) {
                for (index in view.childCount - 1 downTo 0) {
                    stack.addLast(Triple(view.getChildAt(index), nextScroll, depth + 1))
                }
            }
        }
        val visible = containers.filter { it.isShown && it.isAttachedToWindow }
        // Counts host rows among direct children plus, recursively, inside every nested group. A
        // list whose rows sit inside wrappers still qualifies.
        fun deepRows(container: ViewGroup): Int =
            rowType.let { type ->
                fun directRows(group: ViewGroup): Int =
                    (0 until group.childCount).count { type.isInstance(group.getChildAt(it)) }

                directRows(container) +
                    (0 until container.childCount).sumOf {
                        (
                            container.getChildAt(it) as? ViewGroup
                        )?.let(::deepRows) ?: 0
                    }
            }
        visible.filter { it in scrollables && deepRows(it) > 0 }
            .minByOrNull { scrollables.getValue(it) }
            ?.let { return it to true }
        // The fallback counts only direct children. It chooses among the visible lists, or among
        // all found lists when none is visible. A best list with zero direct rows yields null.
        return visible.ifEmpty { containers }.maxByOrNull { group ->
            rowType.let { type -> (0 until group.childCount).count { type.isInstance(group.getChildAt(it)) } }
        }?.takeIf { group -> rowType.let { type -> (0 until group.childCount).any { type.isInstance(group.getChildAt(it)) } } }
            ?.let { it to false }
    }

    /**
     * Starts the module's activity by explicit class name with NEW_TASK. A failure is logged
     * instead of escaping into the host's click handling.
     */
    private fun openModuleSettings(activity: Activity) = runCatching {
        activity.startActivity(
            Intent()
                .setClassName(Settings.MODULE_PACKAGE, MODULE_SETTINGS)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
        log("settings entry opened")
    }.onFailure { log("settings entry open failed: ${it.javaClass.simpleName}") }

    /**
     * Rounds to the nearest pixel. At density 2.75, 16 gives 44.5 and becomes 44, while 8 gives
     * 22.5 and becomes 22.
     */
    private fun dp(activity: Activity, value: Int): Int = (value * activity.resources.displayMetrics.density + 0.5f).toInt()

    private inline fun safely(stage: String, action: () -> Unit) = runCatching(action).onFailure { log("$stage failed: ${it.javaClass.simpleName}") }

    private fun log(message: String) {
        if (diagnostics.getAndIncrement() < MAX_LOGS) {
            XposedBridge.log("DTC settings $message")
        }
    }

    private companion object {
        const val TAG = "dtc:settings-entry"
        const val LABEL = "双击净屏"
        const val SETTINGS_ACTIVITY = "com.ss.android.ugc.aweme.setting.ui.DouYinSettingNewVersionActivity"
        const val MODULE_SETTINGS = "io.github.jalvator.dtc.SettingsActivity"
        const val COMMON_ITEM = "com.bytedance.ies.dmt.ui.common.views.CommonItemView"
        const val RETRIES = 6
        const val RETRY_DELAY_MS = 400L
        const val VERIFY_DELAY_MS = 120L
        const val MAX_VIEWS = 600
        const val MAX_LOGS = 6
    }
}
