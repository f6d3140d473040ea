// Stand-in for the host's recommended feed: coming back, it refreshes from the top unless it keeps its place.
package com.ss.android.ugc.aweme.feed.ui

import de.robv.android.xposed.XposedBridge

class FeedRecommendFragment(private val pager: FeedPager) {
    @JvmField var refreshReason = 0

    fun onReturn() {
        if (!keepPosition(true)) pager.setCurrentItemInternal(0, false, true, 0)
    }

    fun keepPosition(fromBackground: Boolean): Boolean {
        if (!XposedBridge.enteringOriginal(KEEP)) return XposedBridge.invokeHooked(KEEP, this, arrayOf(fromBackground)) as Boolean
        if (!fromBackground) return true
        refreshReason = REFRESH_ON_RETURN
        return false
    }

    private companion object {
        const val REFRESH_ON_RETURN = 564
        val KEEP = FeedRecommendFragment::class.java.getDeclaredMethod("keepPosition", Boolean::class.javaPrimitiveType)
    }
}
