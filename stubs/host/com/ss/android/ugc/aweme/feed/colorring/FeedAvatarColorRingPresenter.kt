// Stand-in for the host's feed avatar colour ring presenter: bindColorRing shows the daily ring view t.
package com.ss.android.ugc.aweme.feed.colorring

import android.view.View
import com.ss.android.ugc.aweme.feed.model.Aweme
import de.robv.android.xposed.XposedBridge

class FeedAvatarColorRingPresenter(@JvmField var t: View?) {
    fun bindColorRing(aweme: Aweme, animate: Boolean, visible: Boolean) {
        if (!XposedBridge.enteringOriginal(BIND)) {
            XposedBridge.invokeHooked(BIND, this, arrayOf(aweme, animate, visible))
            return
        }
        t?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    private companion object {
        val BIND = FeedAvatarColorRingPresenter::class.java.getDeclaredMethod(
            "bindColorRing", Aweme::class.java, Boolean::class.javaPrimitiveType, Boolean::class.javaPrimitiveType,
        )
    }
}
