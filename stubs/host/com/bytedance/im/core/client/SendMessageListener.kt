// Stand-in for the host's send result callback.
package com.bytedance.im.core.client

import com.bytedance.im.core.model.Message

interface SendMessageListener {
    fun onSuccess(message: Message)
    fun onFailure(message: Message)
}
