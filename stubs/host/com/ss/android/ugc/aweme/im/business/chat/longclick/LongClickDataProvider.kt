// Stand-in for the host's message long-click actions: its reply action starts a reply in the chat fragment.
package com.ss.android.ugc.aweme.im.business.chat.longclick

import android.util.Log
import com.bytedance.im.core.model.Message
import com.ss.android.ugc.aweme.im.business.chat.ChatRoomFragment

class LongClickDataProvider(private val fragment: ChatRoomFragment) {
    fun reply(message: Message, fromMenu: Boolean) {
        Log.i("LongClickDataProvider", "reply")
        fragment.startReply(message)
    }
}
