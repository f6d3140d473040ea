// Stand-in for the host's clean-mode presenter, which shows or hides its danmaku container.
package com.ss.android.ugc.aweme.feed.plato.business.contentconsumption.cleanmode

import android.util.Log
import android.view.View
import de.robv.android.xposed.XposedBridge

class CleanModePresenter(@JvmField val mDanmakuContainer: View) {
    fun setVisibility(view: View, visibility: Int) {
        if (!XposedBridge.enteringOriginal(SET_VISIBILITY)) {
            XposedBridge.invokeHooked(SET_VISIBILITY, this, arrayOf(view, visibility))
            return
        }
        val text = "setVisibility: isVisible="
        Log.d(TAG, text + (visibility == View.VISIBLE))
        view.visibility = visibility
    }

    private companion object {
        const val TAG = "CleanModePresenter"
        val SET_VISIBILITY = CleanModePresenter::class.java.getDeclaredMethod("setVisibility", View::class.java, Int::class.javaPrimitiveType)
    }
}
