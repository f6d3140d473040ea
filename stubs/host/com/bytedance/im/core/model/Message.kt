// Stand-in for the host's chat message model.
package com.bytedance.im.core.model

import de.robv.android.xposed.XposedBridge

class Message {
    var uuid: String? = null
    var content: String? = null
    var conversationId: String? = null
    var conversationType: Int = 0
    var msgType: Int = 0
    var createdAt: Long = 0L
    val ext: MutableMap<String, String> = HashMap()
    private var recalled = false

    fun isRecalled(): Boolean {
        if (!XposedBridge.enteringOriginal(IS_RECALLED)) return XposedBridge.invokeHooked(IS_RECALLED, this, arrayOf()) as Boolean
        return recalled
    }

    fun setRecalled(value: Boolean) {
        recalled = value
    }

    companion object {
        val IS_RECALLED = Message::class.java.getDeclaredMethod("isRecalled")
    }
}
