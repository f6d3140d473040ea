// Stand-in for the host's message sender singleton: records each message it sends.
package com.bytedance.im.core.client

import android.util.Log
import com.bytedance.im.core.model.Message

object MessageSender {
    val sent = ArrayList<Message>()

    fun sendMessage(message: Message, ext: Map<String, Any?>, listener: SendMessageListener, flags: Int, error: Throwable?) {
        if (message.content == null) {
            Log.e("MessageSender", "sendMessage msg.contentObj == null && msg.content == null")
            listener.onFailure(message)
            return
        }
        sent += message
        listener.onSuccess(message)
    }
}
