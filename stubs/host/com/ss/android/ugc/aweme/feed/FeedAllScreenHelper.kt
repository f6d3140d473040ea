// Stand-in for the host's full-screen feed helper: resizeView gives a video view its size.
package com.ss.android.ugc.aweme.feed

import android.util.Log
import android.view.View
import android.view.ViewGroup
import com.ss.android.ugc.aweme.feed.model.Aweme
import de.robv.android.xposed.XposedBridge

object FeedAllScreenHelper {
    private val RESIZE = FeedAllScreenHelper::class.java.getDeclaredMethod(
        "resizeView", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
        View::class.java, Aweme::class.java, String::class.java,
    )

    @Suppress("UNUSED_PARAMETER")
    @JvmStatic
    fun resizeView(height: Int, width: Int, mode: Int, view: View, aweme: Aweme, from: String) {
        if (!XposedBridge.enteringOriginal(RESIZE)) {
            XposedBridge.invokeHooked(RESIZE, null, arrayOf(height, width, mode, view, aweme, from))
            return
        }
        val tag = "FeedAllScreenHelper.resizeView"
        Log.d(tag, from)
        view.layoutParams = (view.layoutParams ?: ViewGroup.LayoutParams(width, height)).apply {
            this.width = width
            this.height = height
        }
    }
}
