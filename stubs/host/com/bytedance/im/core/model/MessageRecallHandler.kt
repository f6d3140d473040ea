// Stand-in for the host's handler of a recall notice: marks the message recalled.
package com.bytedance.im.core.model

import de.robv.android.xposed.XposedBridge

class MessageRecallHandler {
    fun onRecall(message: Message) {
        if (!XposedBridge.enteringOriginal(ON_RECALL)) {
            XposedBridge.invokeHooked(ON_RECALL, this, arrayOf(message))
            return
        }
        message.setRecalled(true)
    }

    companion object {
        val ON_RECALL = MessageRecallHandler::class.java.getDeclaredMethod("onRecall", Message::class.java)
    }
}
