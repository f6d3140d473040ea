// Stand-in for the host feed's collect (favourite) action (found by the strings of its click handler).
package com.ss.android.ugc.aweme.feed.ui

import android.util.Log
import android.view.View
import com.ss.android.ugc.aweme.feed.panel.BaseListFragmentPanel
import de.robv.android.xposed.XposedBridge

class CollectAction(private val panel: BaseListFragmentPanel) {
    @JvmField var allowed = true

    fun clickView(view: View) {
        if (!XposedBridge.enteringOriginal(CLICK)) {
            XposedBridge.invokeHooked(CLICK, this, arrayOf(view))
            return
        }
        Log.d(TAG, "clickView")
        val check = "checker.checkAllow "
        Log.d(TAG, check + allowed)
        // Only bumps a local count; no collect request is sent, unlike the host's action.
        if (allowed) panel.current?.let { it.collects++ }
    }

    private companion object {
        const val TAG = "CollectAction"
        val CLICK = CollectAction::class.java.getDeclaredMethod("clickView", View::class.java)
    }
}
