// Stand-in for the host's profile visit record: recordEnterProfile leaves a visit on the visited user's profile.
package com.ss.android.ugc.aweme.profile

import android.util.Log
import de.robv.android.xposed.XposedBridge

class ProfileVisitRecorder {
    @JvmField val visits = ArrayList<String>()

    fun recordEnterProfile(userId: String, from: String) {
        if (!XposedBridge.enteringOriginal(RECORD)) {
            XposedBridge.invokeHooked(RECORD, this, arrayOf(userId, from))
            return
        }
        if (userId.isEmpty()) {
            val failed = "RecordEnterProfile failed t: "
            Log.w("ProfileVisit", StringBuilder(failed).append(from).toString())
            return
        }
        visits.add(userId)
    }

    private companion object {
        val RECORD = ProfileVisitRecorder::class.java.getDeclaredMethod("recordEnterProfile", String::class.java, String::class.java)
    }
}
