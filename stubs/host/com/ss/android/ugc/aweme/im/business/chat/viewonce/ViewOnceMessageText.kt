// Stand-in for the host's view-once message text: the content until the message is viewed, then a placeholder.
package com.ss.android.ugc.aweme.im.business.chat.viewonce

import com.bytedance.im.core.model.Message
import de.robv.android.xposed.XposedBridge

class ViewOnceMessageText {
    fun text(message: Message): String {
        if (!XposedBridge.enteringOriginal(TEXT)) return XposedBridge.invokeHooked(TEXT, this, arrayOf(message)) as String
        val content = message.content.orEmpty()
        if (message.ext["a:once_group_msg_can_show"] == null) return content
        return if (message.ext["s:once_view_done"] != null) VIEWED else content
    }

    companion object {
        const val VIEWED = "Viewed"
        val TEXT = ViewOnceMessageText::class.java.getDeclaredMethod("text", Message::class.java)
    }
}
