// Stand-in for the host feed's adapter: the items of the feed.
package com.ss.android.ugc.aweme.feed.ui

import com.ss.android.ugc.aweme.feed.model.Aweme
import com.ss.android.ugc.aweme.feed.model.AwemeStatus
import de.robv.android.xposed.XposedBridge

class FeedAdapter(@JvmField val items: MutableList<Aweme>) {
    fun getItem(position: Int): Aweme = items[position]

    // A video the server reports unavailable is skipped: it leaves the feed.
    fun onVideoUnavailable(status: AwemeStatus, aweme: Aweme) {
        if (!XposedBridge.enteringOriginal(UNAVAILABLE)) {
            XposedBridge.invokeHooked(UNAVAILABLE, this, arrayOf(status, aweme))
            return
        }
        items.remove(aweme)
    }

    private companion object {
        val UNAVAILABLE = FeedAdapter::class.java.getDeclaredMethod("onVideoUnavailable", AwemeStatus::class.java, Aweme::class.java)
    }
}
