// Stand-in for AndroidX RecyclerView (the host's chat list): stacked rows, adapter, view holders and item touch listeners.
package androidx.recyclerview.widget

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

open class RecyclerView(context: Context) : LinearLayout(context) {
    private val itemTouchListeners = ArrayList<OnItemTouchListener>()
    private val holders = ArrayList<ViewHolder>()

    var adapter: Adapter<*>? = null
        set(value) {
            field?.recycler = null
            field = value
            value?.recycler = this
            refresh()
        }

    init {
        orientation = VERTICAL
    }

    fun addOnItemTouchListener(listener: OnItemTouchListener) {
        itemTouchListeners += listener
    }

    /** Item touch listeners see each event first; one that intercepts takes it. */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (itemTouchListeners.any { it.onInterceptTouchEvent(this, event) }) return true
        return super.dispatchTouchEvent(event)
    }

    /** Recycles every shown row, then creates, shows and binds one row per item. */
    @Suppress("UNCHECKED_CAST")
    internal fun refresh() {
        val current = adapter as Adapter<ViewHolder>?
        holders.forEach { current?.onViewRecycled(it) }
        holders.clear()
        removeAllViews()
        if (current == null) return
        for (position in 0 until current.getItemCount()) {
            val holder = current.onCreateViewHolder(this, 0)
            holders += holder
            addView(holder.itemView)
            current.onBindViewHolder(holder, position)
        }
    }

    abstract class ViewHolder(@JvmField val itemView: View)

    abstract class Adapter<VH : ViewHolder> {
        internal var recycler: RecyclerView? = null

        abstract fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH
        abstract fun onBindViewHolder(holder: VH, position: Int)
        abstract fun getItemCount(): Int
        open fun onViewRecycled(holder: VH) {}

        fun notifyDataSetChanged() {
            recycler?.refresh()
        }
    }

    interface OnItemTouchListener {
        fun onInterceptTouchEvent(recyclerView: RecyclerView, event: MotionEvent): Boolean
    }
}
