// Stand-in for the host feed's follow action on the author (found by the strings of its call).
package com.ss.android.ugc.aweme.feed.ui

import com.ss.android.ugc.aweme.feed.model.Aweme
import de.robv.android.xposed.XposedBridge

class FollowAction {
    @JvmField var network = true
    // The last notice shown and the last event sent with its parameters.
    @JvmField var notice: String? = null
    @JvmField var event: List<String> = emptyList()

    fun follow(aweme: Aweme) {
        if (!XposedBridge.enteringOriginal(FOLLOW)) {
            XposedBridge.invokeHooked(FOLLOW, this, arrayOf(aweme))
            return
        }
        if (!network) {
            notice = "无网络，操作失败"
            return
        }
        // Only bumps a local count; no follow request is sent, unlike the host's follow.
        aweme.follows++
        event = listOf("follow", "feed_internal_event", "follow_from_type_pre")
    }

    private companion object {
        val FOLLOW = FollowAction::class.java.getDeclaredMethod("follow", Aweme::class.java)
    }
}
