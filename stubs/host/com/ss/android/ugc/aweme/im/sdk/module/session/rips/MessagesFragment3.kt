// Stand-in for the host's message tab page: toolbar icons, the conversation list and an embedded chat.
package com.ss.android.ugc.aweme.im.sdk.module.session.rips

import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.ss.android.ugc.aweme.im.business.chat.root.RipsChatRoomFragment
import com.ss.android.ugc.aweme.im.widget.IMLightTextView
import de.robv.android.xposed.XposedBridge
import io.github.jalvator.dtc.R

class MessagesFragment3 : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(LinearLayout(context).apply {
                listOf(
                    R.id.bpr to R.drawable.message_toolbar_icon_1,
                    R.id.btp to R.drawable.message_toolbar_icon_2,
                    R.id.buj to R.drawable.message_toolbar_icon_3,
                ).forEach { (icon, drawable) ->
                    addView(ImageView(context).apply { id = icon; setImageResource(drawable) })
                }
            })
            addView(TextView(context).apply { id = R.id.tv_title })
            addView(TextView(context))
            addView(IMLightTextView(context))
            addView(FrameLayout(context).apply { id = CHAT })
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        if (!XposedBridge.enteringOriginal(ON_VIEW_CREATED)) {
            XposedBridge.invokeHooked(ON_VIEW_CREATED, this, arrayOf(view, savedInstanceState))
            return
        }
        super.onViewCreated(view, savedInstanceState)
        dL(view)
    }

    /** Binds the conversation rows into the page's root view; false for any other view. */
    fun dL(view: View): Boolean {
        if (!XposedBridge.enteringOriginal(BIND)) return XposedBridge.invokeHooked(BIND, this, arrayOf(view)) as Boolean
        if (view !== this.view) return false
        val root = view as ViewGroup
        (root.getChildAt(1) as TextView).apply { text = "Conversations"; setTextColor(TITLE) }
        (root.getChildAt(2) as TextView).apply {
            text = SpannableString("latest message").apply {
                setSpan(ForegroundColorSpan(DETAIL), 0, 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            setTextColor(PREVIEW)
        }
        (root.getChildAt(3) as IMLightTextView).apply {
            setTextColor(PREVIEW)
            LIZJ("2 unread", 400, null)
        }
        return true
    }

    /** Opens a conversation in the page's chat area. */
    fun openChat(conversationId: String) {
        childFragmentManager.beginTransaction()
            .replace(CHAT, RipsChatRoomFragment.newInstance(conversationId), "chat")
            .commitNow()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        if (!XposedBridge.enteringOriginal(ON_HIDDEN_CHANGED)) {
            XposedBridge.invokeHooked(ON_HIDDEN_CHANGED, this, arrayOf(hidden))
            return
        }
        super.onHiddenChanged(hidden)
    }

    override fun onDestroyView() {
        if (!XposedBridge.enteringOriginal(ON_DESTROY_VIEW)) {
            XposedBridge.invokeHooked(ON_DESTROY_VIEW, this, arrayOf())
            return
        }
        super.onDestroyView()
    }

    companion object {
        /** The host's light colours of a title, a preview and a detail. */
        const val TITLE = -15329245
        const val PREVIEW = 1930827811
        const val DETAIL = -1726605277
        /** The chat area, the same in every page. */
        val CHAT = View.generateViewId()
        private val ON_VIEW_CREATED = MessagesFragment3::class.java.getDeclaredMethod("onViewCreated", View::class.java, Bundle::class.java)
        private val BIND = MessagesFragment3::class.java.getDeclaredMethod("dL", View::class.java)
        private val ON_HIDDEN_CHANGED = MessagesFragment3::class.java.getDeclaredMethod("onHiddenChanged", Boolean::class.javaPrimitiveType)
        private val ON_DESTROY_VIEW = MessagesFragment3::class.java.getDeclaredMethod("onDestroyView")
    }
}
