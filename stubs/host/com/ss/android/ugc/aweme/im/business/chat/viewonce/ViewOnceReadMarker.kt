// Stand-in for the host's view-once read marker: marks a view-once message as viewed.
package com.ss.android.ugc.aweme.im.business.chat.viewonce

import android.util.Log
import com.bytedance.im.core.model.Message
import de.robv.android.xposed.XposedBridge

class ViewOnceReadMarker {
    fun markViewed(message: Message) {
        if (!XposedBridge.enteringOriginal(MARK)) {
            XposedBridge.invokeHooked(MARK, this, arrayOf(message))
            return
        }
        val id = message.uuid
        if (id == null) {
            Log.w(TAG, "setLocalUserRead false when no read")
            return
        }
        Log.i(TAG, buildString {
            append("msgId = ")
            append(id)
        })
        message.ext["s:once_view_done"] = "1"
    }

    private companion object {
        const val TAG = "ViewOnceReadMarker"
        val MARK = ViewOnceReadMarker::class.java.getDeclaredMethod("markViewed", Message::class.java)
    }
}
