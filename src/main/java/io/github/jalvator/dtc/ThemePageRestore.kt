/*
 * Captures the main activity's bottom tab, its saved instance bundle and any shown embedded chat
 * fragment before that activity is replaced, then replays them onto the new instance in the same
 * task. All state is keyed by task id and tagged with an epoch. Each check also compares a weak
 * reference to the captured activity, so only a different instance is restored. The expected order
 * is capture, then saved from the outgoing activity, then incoming and pending on the new one.
 * After that, restore is polled with a rising attempt count, and drawReady is polled until
 * finishDraw or cancel drops the draw target.
 */
package io.github.jalvator.dtc

import android.app.Activity
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import de.robv.android.xposed.XposedHelpers
import java.lang.ref.WeakReference

class ThemePageRestore(
    private val loader: ClassLoader,
    private val log: (String) -> Unit,
) {
    companion object {
        const val MAIN = "com.ss.android.ugc.aweme.main.MainActivity"
        private const val CHAT = "com.ss.android.ugc.aweme.im.business.chat.root.RipsChatRoomFragment"
    }

    /**
     * Pending tab state per task. An entry lives from capture until restore succeeds, times out or
     * a matching cancel arrives.
     */
    private val tabs = HashMap<Int, Tab>()
    /**
     * Captured chat per task. There is no entry when no shown chat fragment was found or when
     * capturing it threw.
     */
    private val chats = HashMap<Int, Chat>()
    /**
     * Kept apart from tabs and chats because restore's success path removes those but leaves this
     * entry, so drawReady can keep gating until finishDraw.
     */
    private val frames = HashMap<Int, FrameTarget>()

    fun cancelAll() { tabs.clear(); chats.clear(); frames.clear() }

    /**
     * Only entries whose epoch matches are removed, so a cancel for an older epoch leaves a newer
     * capture in place.
     */
    fun cancel(task: Int, epoch: Int) {
        tabs[task]?.let { if (it.epoch == epoch) tabs.remove(task) }
        chats[task]?.let { if (it.epoch == epoch) chats.remove(task) }
        finishDraw(task, epoch)
    }

    /**
     * Non-main activities are ignored. Any older chat entry is dropped first so a failed chat
     * capture cannot leave stale data behind. Returns true when a chat was captured or
     * ThemePlaybackHold.needsHold accepts the tab name.
     */
    fun capture(activity: Activity, epoch: Int): Boolean {
        if (activity.javaClass.name != MAIN) return false
        tabs[activity.taskId] = Tab(currentTab(), WeakReference(activity), epoch)
        chats.remove(activity.taskId)
        try {
            captureChat(activity, epoch)
        } catch (e: Exception) {
            log("chat state capture unavailable: ${e.javaClass.simpleName}")
        }
        // getValue cannot fail here because the entry was inserted a few lines above.
        val tab = tabs.getValue(activity.taskId)
        val chat = chats[activity.taskId]
        frames[activity.taskId] = FrameTarget(epoch, tab.name, WeakReference(activity), chat?.type, chat?.conversation)
        return ThemePlaybackHold.needsHold(tab.name) || chat != null
    }

    fun saved(activity: Activity, bundle: Bundle) {
        val tab = tabs[activity.taskId] ?: return
        // Only the activity recorded at capture time may supply the bundle. The copy gets the host
        // class loader so the app's parcelables can be unparcelled later.
        if (tab.old.get() === activity) tab.saved = Bundle(bundle).also { it.classLoader = loader }
    }

    fun incoming(activity: Activity, epoch: Int): Bundle? {
        val tab = tabs[activity.taskId] ?: return null
        // Returns a fresh copy on each call so the stored bundle is never handed out. Returns null
        // for the same activity instance, another epoch, or when nothing was saved.
        return if (tab.epoch == epoch && tab.old.get() !== activity)
            tab.saved?.let { Bundle(it).also { bundle -> bundle.classLoader = loader } }
        else null
    }

    /**
     * True only while a tab entry for this epoch exists and the asking activity is a new instance.
     * Restore treats false as already done.
     */
    fun pending(activity: Activity, epoch: Int): Boolean =
        activity.javaClass.name == MAIN && tabs[activity.taskId]?.let { it.epoch == epoch && it.old.get() !== activity } == true

    fun hasDrawTarget(activity: Activity, epoch: Int): Boolean {
        if (activity.javaClass.name != MAIN) return false
        val target = frames[activity.taskId] ?: return false
        // A target needs something to wait for: a known tab name or a captured chat type.
        return target.epoch == epoch && target.old.get() !== activity && (target.tab != null || target.chatType != null)
    }

    fun finishDraw(task: Int, epoch: Int) { frames[task]?.let { if (it.epoch == epoch) frames.remove(task) } }

    /**
     * Returns false at the first unmet condition so the caller polls again. Restore must be
     * finished, the tab must match, and the decor must be laid out with a non-zero size and no
     * pending layout. If a chat was captured, a shown fragment of that class must also be laid
     * out, opaque, not animating and showing the captured conversation.
     */
    fun drawReady(activity: Activity, epoch: Int): Boolean {
        val target = frames[activity.taskId] ?: return false
        if (!hasDrawTarget(activity, epoch) || pending(activity, epoch)) return false
        if (target.tab != null && currentTab() != target.tab) return false
        val decor = activity.window.decorView
        if (!decor.isLaidOut || decor.width <= 0 || decor.height <= 0 || decor.isLayoutRequested) return false
        val expectedChat = target.chatType ?: return true
        val manager = XposedHelpers.callMethod(activity, "getSupportFragmentManager")
        val fragment = walk(manager) { it.javaClass.name == expectedChat && (XposedHelpers.callMethod(it, "getView") as? View)?.isShown == true }
            ?: return false
        val view = XposedHelpers.callMethod(fragment, "getView") as? View ?: return false
        if (!view.isLaidOut || view.width <= 0 || view.height <= 0 || view.isLayoutRequested) return false
        // The chat and all of its ancestors must be fully opaque and not animating.
        var node: View? = view
        while (node != null) {
            // The 0.999 threshold tolerates float rounding of an alpha meant to be fully opaque.
            if (node.alpha < 0.999f) return false
            val animation = node.animation
            if (animation != null && !animation.hasEnded()) return false
            node = node.parent as? View
        }
        val session = XposedHelpers.callMethod(fragment, "getSessionInfo") ?: return false
        return XposedHelpers.callMethod(session, "getConversationId") == target.conversation
    }

    /**
     * Returns true when polling should stop. The tab is clicked only on attempts 0, 5, 10 and so
     * on, so clicks do not pile up while a switch takes effect. From attempt 30 on, everything
     * including the draw target is dropped.
     */
    fun restore(activity: Activity, epoch: Int, attempt: Int): Boolean {
        if (!pending(activity, epoch)) return true
        val tab = tabs.getValue(activity.taskId)
        val current = currentTab()
        val bottomReady = tab.name == null || current == tab.name
        if (!bottomReady && attempt % 5 == 0) clickTab(activity, tab.name!!)
        // The chat is handled only after the tab matches, because its host fragments may depend on
        // the selected tab.
        val chatReady = bottomReady && restoreChat(activity, epoch, attempt)
        if (bottomReady && chatReady) {
            // The draw target is deliberately kept so drawReady still decides when drawing may
            // proceed.
            tabs.remove(activity.taskId); chats.remove(activity.taskId); log("main page state restored epoch=$epoch"); return true
        }
        if (attempt >= 30) {
            tabs.remove(activity.taskId); chats.remove(activity.taskId); finishDraw(activity.taskId, epoch)
            log("page state restoration timed out epoch=$epoch; no repeated navigation")
            return true
        }
        return false
    }

    /**
     * Any reflection failure or a blank name yields null. Restore treats a null captured name as
     * already matching, while drawReady treats a null current name as a mismatch against a known
     * target.
     */
    private fun currentTab(): String? = try {
        XposedHelpers.callStaticMethod(Class.forName("com.ss.android.ugc.aweme.ability.EzHomePage", false, loader), "getBottomTabAbility")
            ?.let { (XposedHelpers.callMethod(it, "currentShowTab") as? String)?.takeIf(String::isNotBlank) }
    } catch (e: Exception) {
        null
    }

    /**
     * Unknown tab names return without clicking. The label is compared against trimmed visible
     * text under the bottom tab container.
     */
    private fun clickTab(activity: Activity, name: String) {
        val label = when (name) {
            "homepage_home" -> "首页"
            "homepage_mall" -> "商城"
            "homepage_notification" -> "消息"
            "homepage_familiar" -> "朋友"
            "homepage_profile" -> "我"
            else -> return
        }
        val root = activity.findViewById<ViewGroup>(android.R.id.content) ?: return
        findTab(label, root, root, false)?.performClick()
    }

    // Only labels below the bottom tab container count; the match is resolved to its enclosing BottomTab.
    private fun findTab(label: String, root: ViewGroup, view: View, inside: Boolean): View? {
        // ready is passed down, so once the container is entered every descendant qualifies.
        val ready = inside || view.javaClass.simpleName == "MainBottomTabContainer"
        if (!view.isShown) return null
        if (ready && view is TextView && view.text?.toString()?.trim() == label) {
            var node: View? = view
            // The climb stops at the content root. If a matching label has no BottomTab ancestor,
            // the search continues into the remaining views.
            while (node != null && node !== root) {
                if (node.javaClass.name == "com.ss.android.ugc.aweme.homepage.tab.ui.bottom.BottomTab") return node
                node = node.parent as? View
            }
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) findTab(label, root, view.getChildAt(i), ready)?.let { return it }
        return null
    }

    /**
     * A null list yields an empty result, and null entries are skipped.
     */
    private fun fragments(manager: Any): List<Any> =
        (XposedHelpers.callMethod(manager, "getFragments") as? List<*>).orEmpty().filterNotNull()

    /**
     * Depth-first and pre-order: each fragment is tested before its child fragments, and the first
     * hit wins.
     */
    private fun walk(manager: Any, predicate: (Any) -> Boolean): Any? {
        for (fragment in fragments(manager)) {
            if (predicate(fragment)) return fragment
            XposedHelpers.callMethod(fragment, "getChildFragmentManager")!!.let { child -> walk(child, predicate) }?.let { return it }
        }
        return null
    }

    /**
     * Hidden subtrees are skipped entirely, so only views on screen can match.
     */
    private fun visibleView(root: View?, predicate: (View) -> Boolean): View? {
        if (root == null || !root.isShown) return null
        if (predicate(root)) return root
        if (root is ViewGroup) for (index in 0 until root.childCount) visibleView(root.getChildAt(index), predicate)?.let { return it }
        return null
    }

    /**
     * Returns without storing anything when no shown chat exists, or when the id, arguments,
     * session or conversation is unusable. Reflection errors propagate to capture's catch.
     */
    private fun captureChat(activity: Activity, epoch: Int) {
        val manager = XposedHelpers.callMethod(activity, "getSupportFragmentManager")
        val chatClass = Class.forName(CHAT, false, loader)
        val fragment = walk(manager) { chatClass.isInstance(it) && (XposedHelpers.callMethod(it, "getView") as? View)?.isShown == true } ?: return
        val id = XposedHelpers.callMethod(fragment, "getId") as Int
        // The id is the container view id later used to re-add the fragment and checked with
        // findViewById.
        if (id <= 0) return
        val arguments = XposedHelpers.callMethod(fragment, "getArguments") as? Bundle ?: return
        val session = XposedHelpers.callMethod(fragment, "getSessionInfo") ?: return
        val conversation = XposedHelpers.callMethod(session, "getConversationId") as? String ?: return
        val hosts = mutableListOf<Host>()
        // Hosts are collected innermost first. They are reversed when stored so restoreChat can
        // descend from the activity's manager inward.
        var owner = XposedHelpers.callMethod(fragment, "getParentFragment")
        while (owner != null) {
            hosts += Host(owner.javaClass.name, XposedHelpers.callMethod(owner, "getId") as Int, XposedHelpers.callMethod(owner, "getTag") as? String)
            owner = XposedHelpers.callMethod(owner, "getParentFragment")
        }
        val root = XposedHelpers.callMethod(fragment, "getView") as? View
        val editId = activity.resources.getIdentifier("msg_et", "id", "com.ss.android.ugc.aweme")
        // When the resource id is not found, editId is 0, the predicate matches nothing and the
        // draft is null.
        val draft = (visibleView(root) { it is EditText && editId != 0 && it.id == editId } as? EditText)?.text?.toString()
        val recycler = visibleView(root) { it.javaClass.name == "com.ss.android.ugc.aweme.im.widget.CustomRecyclerView" }
        // The scroll position is the layout manager's own saved-state parcelable, replayed later
        // with onRestoreInstanceState.
        val scroll = recycler?.let { XposedHelpers.callMethod(it, "getLayoutManager") }?.let {
            XposedHelpers.callMethod(it, "onSaveInstanceState") as? Parcelable
        }
        val parentManager = XposedHelpers.callMethod(fragment, "getParentFragmentManager")
        val fragmentClass = Class.forName("androidx.fragment.app.Fragment", false, loader)
        val stateClass = Class.forName("androidx.fragment.app.Fragment\$SavedState", false, loader)
        // The manager's saveFragmentInstanceState may be obfuscated, so it is located by signature.
        val method = parentManager!!.javaClass.methods.singleOrNull {
            it.returnType == stateClass && it.parameterTypes.contentEquals(arrayOf(fragmentClass))
        } ?: error("fragment state save contract unavailable")
        val state = method.invoke(parentManager, fragment)
        chats[activity.taskId] = Chat(epoch, fragment.javaClass.name, id, XposedHelpers.callMethod(fragment, "getTag") as? String, hosts.reversed(), Bundle(arguments).also { it.classLoader = loader }, state, conversation, draft, scroll)
        log("embedded chat state captured in memory epoch=$epoch")
    }

    /**
     * Returns true when no chat work remains: nothing was captured, the epoch differs, restoration
     * finished, or another conversation is shown. Otherwise it commits at most one re-add
     * transaction and returns false to be polled again.
     */
    private fun restoreChat(activity: Activity, epoch: Int, attempt: Int): Boolean {
        val chat = chats[activity.taskId] ?: return true
        if (chat.epoch != epoch) return true
        var manager = XposedHelpers.callMethod(activity, "getSupportFragmentManager")
        walk(manager) { it.javaClass.name == chat.type }?.let { fragment ->
            val root = XposedHelpers.callMethod(fragment, "getView") as? View
            if (root == null || !root.isShown) return false
            val session = XposedHelpers.callMethod(fragment, "getSessionInfo") ?: return false
            if (XposedHelpers.callMethod(session, "getConversationId") != chat.conversation) {
                chats.remove(activity.taskId); finishDraw(activity.taskId, epoch); log("chat restoration skipped: another conversation is visible") ; return true
            }
            if (!chat.draftRestored) {
                if (!chat.draft.isNullOrEmpty()) {
                    val editId = activity.resources.getIdentifier("msg_et", "id", "com.ss.android.ugc.aweme")
                    val editView = visibleView(root) { it is EditText && editId != 0 && it.id == editId } as? EditText
                        ?: return false
                    // The draft is written only into an empty field so newer text is not
                    // overwritten. The flag is set even when there was no draft.
                    if (editView.text.isNullOrEmpty()) {
                        editView.setText(chat.draft)
                        editView.setSelection(editView.text.length)
                    }
                }
                chat.draftRestored = true
            }
            if (!chat.scrollRestored) {
                // An early return leaves the flag unset, so the scroll is retried on the next
                // attempt.
                if (chat.scroll != null) {
                    val recycler = visibleView(root) { it.javaClass.name == "com.ss.android.ugc.aweme.im.widget.CustomRecyclerView" }
                        ?: return false
                    val layout = XposedHelpers.callMethod(recycler, "getLayoutManager") ?: return false
                    XposedHelpers.callMethod(layout, "onRestoreInstanceState", chat.scroll)
                }
                chat.scrollRestored = true
            }
            return true
        }
        // submitted prevents a second add while the first commit is still settling, and attempt 30
        // stops new submissions.
        if (chat.submitted || attempt >= 30) return false
        // Descend through the recorded host fragments to the manager that originally held the chat.
        for (host in chat.hosts) {
            val owner = fragments(manager).firstOrNull {
                it.javaClass.name == host.type && XposedHelpers.callMethod(it, "getId") == host.id && XposedHelpers.callMethod(it, "getTag") == host.tag
            } ?: return false
            manager = XposedHelpers.callMethod(owner, "getChildFragmentManager")
        }
        // Committing after the manager's state is saved would fail, and the original container
        // view must exist for add.
        if (XposedHelpers.callMethod(manager, "isStateSaved") == true || activity.findViewById<View>(chat.id) == null) return false
        val instance = Class.forName(chat.type, false, loader).getDeclaredConstructor().newInstance()
        XposedHelpers.callMethod(instance, "setArguments", Bundle(chat.arguments))
        // The captured fragment state is applied before the fragment is added, which is when
        // setInitialSavedState is accepted.
        chat.fragmentState?.let { XposedHelpers.callMethod(instance, "setInitialSavedState", it) }
        val transaction = XposedHelpers.callMethod(manager, "beginTransaction")
        // Zero animations and no transition keep the re-added chat from animating, which drawReady
        // would otherwise wait on.
        XposedHelpers.callMethod(transaction, "setCustomAnimations", 0, 0, 0, 0)
        XposedHelpers.callMethod(transaction, "setTransition", 0)
        XposedHelpers.callMethod(transaction, "add", chat.id, instance, chat.tag)
        // The back stack entry lets a back press pop the re-added chat.
        XposedHelpers.callMethod(transaction, "addToBackStack", "dtc-system-theme-chat")
        XposedHelpers.callMethod(transaction, "commit")
        chat.submitted = true
        return false
    }

    private data class Host(val type: String, val id: Int, val tag: String?)
    /**
     * saved stays null until the outgoing activity reports its bundle through saved().
     */
    private class Tab(val name: String?, val old: WeakReference<Activity>, val epoch: Int) { var saved: Bundle? = null }
    private data class FrameTarget(val epoch: Int, val tab: String?, val old: WeakReference<Activity>, val chatType: String?, val conversation: String?)
    /**
     * The mutable flags let repeated restoreChat calls resume where the previous attempt stopped.
     */
    private data class Chat(val epoch: Int, val type: String, val id: Int, val tag: String?, val hosts: List<Host>, val arguments: Bundle, val fragmentState: Any?, val conversation: String, val draft: String?, val scroll: Parcelable?, var submitted: Boolean = false, var draftRestored: Boolean = false, var scrollRestored: Boolean = false)
}
