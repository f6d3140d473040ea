// Stand-in for the host's IM list view: a vertical list whose layout manager saves and restores the scroll position.
package com.ss.android.ugc.aweme.im.widget

import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.widget.LinearLayout

class CustomRecyclerView(context: Context) : LinearLayout(context) {
    private val layoutManager = LayoutManager()

    init {
        orientation = VERTICAL
    }

    fun getLayoutManager(): LayoutManager = layoutManager

    inner class LayoutManager {
        fun onSaveInstanceState(): Parcelable = Bundle().apply { putInt(SCROLL_Y, scrollY) }

        fun onRestoreInstanceState(state: Parcelable) {
            (state as? Bundle)?.let { scrollTo(0, it.getInt(SCROLL_Y)) }
        }
    }

    private companion object {
        const val SCROLL_Y = "scroll_y"
    }
}
