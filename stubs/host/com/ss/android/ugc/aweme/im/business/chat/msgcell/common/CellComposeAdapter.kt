// Stand-in for the host's chat row adapter (AndroidX RecyclerView's real Adapter): one full-width row (bubble with the
// message text) per message not recalled.
package com.ss.android.ugc.aweme.im.business.chat.msgcell.common

import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bytedance.im.core.model.Message
import com.ss.android.ugc.aweme.im.business.chat.viewonce.ViewOnceMessageText
import com.ss.android.ugc.aweme.im.widget.FixWidthFrameLayout
import de.robv.android.xposed.XposedBridge
import X.`0lLi`

class CellComposeAdapter(private val delegate: `0lLi`) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    val messages = ArrayList<Message>()

    private fun shown() = messages.filterNot { it.isRecalled() }

    fun getItem(position: Int): Message = shown()[position]

    override fun getItemCount(): Int = shown().size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val bubble = FixWidthFrameLayout(parent.context).apply { addView(TextView(parent.context)) }
        val row = LinearLayout(parent.context).apply {
            addView(bubble)
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        return object : RecyclerView.ViewHolder(row) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (!XposedBridge.enteringOriginal(BIND)) {
            XposedBridge.invokeHooked(BIND, this, arrayOf(holder, position))
            return
        }
        val bubble = (holder.itemView as ViewGroup).getChildAt(0) as ViewGroup
        (bubble.getChildAt(0) as TextView).text = ViewOnceMessageText().text(getItem(position))
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        if (!XposedBridge.enteringOriginal(RECYCLED)) XposedBridge.invokeHooked(RECYCLED, this, arrayOf(holder))
    }

    /** Called by RecyclerView.setAdapter: the list and this adapter meet. */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        if (!XposedBridge.enteringOriginal(ATTACHED)) XposedBridge.invokeHooked(ATTACHED, this, arrayOf(recyclerView))
    }

    companion object {
        val BIND = CellComposeAdapter::class.java.getDeclaredMethod("onBindViewHolder", RecyclerView.ViewHolder::class.java, Int::class.javaPrimitiveType)
        val RECYCLED = CellComposeAdapter::class.java.getDeclaredMethod("onViewRecycled", RecyclerView.ViewHolder::class.java)
        val ATTACHED = CellComposeAdapter::class.java.getDeclaredMethod("onAttachedToRecyclerView", RecyclerView::class.java)
    }
}
