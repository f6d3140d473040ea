// Stand-in for the host's chat typing status: checkAndRefreshTypingStatus sends "typing" to the other side.
package com.ss.android.ugc.aweme.im

import android.util.Log
import de.robv.android.xposed.XposedBridge

class TypingStatusReporter {
    @JvmField var sentStatuses = 0

    fun checkAndRefreshTypingStatus(time: Long) {
        if (!XposedBridge.enteringOriginal(REFRESH)) {
            XposedBridge.invokeHooked(REFRESH, this, arrayOf(time))
            return
        }
        val check = "checkAndRefreshTypingStatus time = "
        Log.d("TypingStatus", StringBuilder(check).append(time).toString())
        // Only counts; nothing is sent, unlike the host, which sends typing status.
        sentStatuses++
    }

    private companion object {
        val REFRESH = TypingStatusReporter::class.java.getDeclaredMethod("checkAndRefreshTypingStatus", Long::class.javaPrimitiveType)
    }
}
