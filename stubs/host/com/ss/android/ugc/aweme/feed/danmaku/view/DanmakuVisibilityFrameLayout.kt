// Stand-in for the host feed's danmaku (bullet comment) layer, named in full by CommentPanelRefresh.
package com.ss.android.ugc.aweme.feed.danmaku.view

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import de.robv.android.xposed.XposedBridge

class DanmakuVisibilityFrameLayout(context: Context) : FrameLayout(context) {
    // View.onAttachedToWindow runs through its hooks here, as the framework's patched View method would.
    override fun onAttachedToWindow() {
        if (!XposedBridge.enteringOriginal(ATTACHED)) {
            XposedBridge.invokeHooked(ATTACHED, this, arrayOf())
            return
        }
        super.onAttachedToWindow()
    }

    private companion object {
        val ATTACHED = View::class.java.getDeclaredMethod("onAttachedToWindow")
    }
}
