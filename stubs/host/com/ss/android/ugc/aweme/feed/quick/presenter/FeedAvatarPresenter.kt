// Stand-in for the host's feed avatar presenter: the live ring and the follow button next to the avatar.
package com.ss.android.ugc.aweme.feed.quick.presenter

import android.util.Log
import android.view.View
import android.view.ViewGroup
import com.ss.android.ugc.aweme.feed.model.Aweme
import de.robv.android.xposed.XposedBridge

class FeedAvatarPresenter(private val aweme: Aweme, private val liveRing: View, @JvmField var C: ViewGroup?) {
    private var followStatus = 0

    fun setupAvatarShareIcon() {
        if (!XposedBridge.enteringOriginal(SETUP)) {
            XposedBridge.invokeHooked(SETUP, this, arrayOf())
            return
        }
        val setup = "setupAvatarShareIcon：followStatus="
        Log.d(TAG, StringBuilder(setup).append(followStatus).toString())
        val live = (aweme.author?.roomId ?: 0L) != 0L
        liveRing.visibility = if (live) View.VISIBLE else View.GONE
    }

    fun updateFollowView(followStatus: Int, animate: Boolean) {
        if (!XposedBridge.enteringOriginal(UPDATE)) {
            XposedBridge.invokeHooked(UPDATE, this, arrayOf(followStatus, animate))
            return
        }
        val update = "updateFollowView"
        Log.d(TAG, update)
        this.followStatus = followStatus
        C?.findViewById<View>(FOLLOW_ICON)?.visibility = if (followStatus == 0) View.VISIBLE else View.GONE
    }

    private companion object {
        const val TAG = "FeedAvatarPresenter"
        const val FOLLOW_ICON = 0x7f0a45d0
        val SETUP = FeedAvatarPresenter::class.java.getDeclaredMethod("setupAvatarShareIcon")
        val UPDATE = FeedAvatarPresenter::class.java.getDeclaredMethod(
            "updateFollowView", Int::class.javaPrimitiveType, Boolean::class.javaPrimitiveType,
        )
    }
}
