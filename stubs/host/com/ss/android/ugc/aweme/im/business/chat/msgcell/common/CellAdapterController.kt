// Stand-in for the host's chat adapter controller: hands out the chat fragment.
package com.ss.android.ugc.aweme.im.business.chat.msgcell.common

import com.ss.android.ugc.aweme.im.business.chat.ChatRoomFragment

class CellAdapterController(private val fragment: ChatRoomFragment) {
    fun LJIILIIL(): ChatRoomFragment = fragment
}
