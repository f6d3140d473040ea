// Stand-in for the host's chat read marker: doMark marks a conversation read, doRequest sends the read receipt.
package com.ss.android.ugc.aweme.im

import android.util.Log
import de.robv.android.xposed.XposedBridge

class MarkConversationReadHandler {
    @JvmField var lastReadIndex = -1L
    @JvmField var sentReceipts = 0

    fun doMark(index: Long) {
        if (!XposedBridge.enteringOriginal(MARK)) {
            XposedBridge.invokeHooked(MARK, this, arrayOf(index))
            return
        }
        val mark = "MarkConversationReadHandler doMark lastReadIndex = "
        Log.d(TAG, StringBuilder(mark).append(index).toString())
        lastReadIndex = index
    }

    fun doRequest(local: Boolean) {
        if (!XposedBridge.enteringOriginal(REQUEST)) {
            XposedBridge.invokeHooked(REQUEST, this, arrayOf(local))
            return
        }
        val request = "MarkConversationReadHandler doRequest local:"
        Log.d(TAG, StringBuilder(request).append(local).toString())
        // Only counts the receipt here; nothing goes over the network, unlike the host, which
        // sends the read receipt.
        sentReceipts++
    }

    private companion object {
        const val TAG = "MarkConversationRead"
        val MARK = MarkConversationReadHandler::class.java.getDeclaredMethod("doMark", Long::class.javaPrimitiveType)
        val REQUEST = MarkConversationReadHandler::class.java.getDeclaredMethod("doRequest", Boolean::class.javaPrimitiveType)
    }
}
