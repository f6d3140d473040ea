// Stand-in for the host feed's like button listener (its class found by the strings of its like call).
package com.ss.android.ugc.aweme.feed.ui

import android.view.View
import com.ss.android.ugc.aweme.feed.model.Aweme
import com.ss.android.ugc.aweme.feed.panel.BaseListFragmentPanel
import de.robv.android.xposed.XposedBridge

class LikeClickListener(private val panel: BaseListFragmentPanel) : View.OnClickListener {
    @JvmField var network = true
    @JvmField var offlineMode = false
    // The last notice shown and the last event sent with where it came from.
    @JvmField var notice: String? = null
    @JvmField var event: List<String> = emptyList()

    override fun onClick(view: View) {
        if (!XposedBridge.enteringOriginal(CLICK)) {
            XposedBridge.invokeHooked(CLICK, this, arrayOf(view))
            return
        }
        panel.current?.let(::like)
    }

    private fun like(aweme: Aweme) {
        if (!network) {
            notice = if (offlineMode) "当前无网络，暂不可用" else "无网络，操作失败"
            return
        }
        // Only bumps a local count; no like request reaches a server as the host's would.
        aweme.likes++
        event = listOf("click_like", if (offlineMode) "offline_mode" else "homepage_fresh")
    }

    private companion object {
        val CLICK = LikeClickListener::class.java.getDeclaredMethod("onClick", View::class.java)
    }
}
