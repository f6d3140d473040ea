// Stand-in for the host's chat fragment: its chat list, its chat-logic refresh and the message being replied to.
package com.ss.android.ugc.aweme.im.business.chat

import android.content.Context
import android.util.Log
import com.bytedance.im.core.model.Message
import com.ss.android.ugc.aweme.im.business.chat.msgcell.common.CellAdapterController
import com.ss.android.ugc.aweme.im.business.chat.msgcell.common.CellComposeAdapter
import com.ss.android.ugc.aweme.im.widget.CustomRecyclerView
import X.`0lLi`

class ChatRoomFragment {
    private val mAdapterController = CellAdapterController(this)
    val adapter = CellComposeAdapter(`0lLi`(mAdapterController))
    var replyingTo: Message? = null
        private set

    fun onCreateView(context: Context): CustomRecyclerView = CustomRecyclerView(context).also { it.adapter = adapter }

    fun notifyDataSetChanged(from: String, makeUiCacheInvalid: Boolean) {
        Log.i(TAG, buildString {
            append("notifyDataSetChanged from: ")
            append(from)
            append(", makeUiCacheInvalid: ")
            append(makeUiCacheInvalid)
            append(" mAdapterController.getSize(): ")
            append(adapter.getItemCount())
        })
        adapter.notifyDataSetChanged()
    }

    fun startReply(message: Message) {
        replyingTo = message
    }

    private companion object {
        const val TAG = "ChatRoomFragment"
    }
}
