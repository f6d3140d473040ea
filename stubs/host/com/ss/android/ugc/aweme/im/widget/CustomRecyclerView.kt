// Stand-in for the host's IM list view: an AndroidX RecyclerView (the real library) laid out by a vertical LinearLayoutManager.
package com.ss.android.ugc.aweme.im.widget

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class CustomRecyclerView(context: Context) : RecyclerView(context) {
    init {
        layoutManager = LinearLayoutManager(context)
    }
}
