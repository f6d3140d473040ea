// Stand-in for the host feed's vertical pager: selecting a page makes its item the panel's current one.
package com.ss.android.ugc.aweme.feed.ui

import android.content.Context
import android.util.Log
import android.widget.FrameLayout
import com.ss.android.ugc.aweme.feed.panel.BaseListFragmentPanel
import de.robv.android.xposed.XposedBridge

class FeedPager(context: Context, private val adapter: FeedAdapter, private val panel: BaseListFragmentPanel) : FrameLayout(context) {
    @JvmField var mCurItem = -1

    fun getAdapter(): FeedAdapter = adapter

    fun setCurrentItem(item: Int) = setCurrentItemInternal(item, true, false, 0)

    fun setCurrentItemInternal(item: Int, smoothScroll: Boolean, always: Boolean, velocity: Int) {
        if (!XposedBridge.enteringOriginal(SELECT)) {
            XposedBridge.invokeHooked(SELECT, this, arrayOf(item, smoothScroll, always, velocity))
            return
        }
        if (item == mCurItem && !always) return
        val method = "setCurrentItemInternal()"
        val state = "mCurItem="
        Log.d(TAG, method + state + item)
        mCurItem = item
        Log.d(TAG, "onPageSelected()")
        panel.onAwemeChanged(adapter.getItem(item), TAG)
    }

    private companion object {
        const val TAG = "FeedPager"
        val SELECT = FeedPager::class.java.getDeclaredMethod(
            "setCurrentItemInternal", Int::class.javaPrimitiveType, Boolean::class.javaPrimitiveType,
            Boolean::class.javaPrimitiveType, Int::class.javaPrimitiveType,
        )
    }
}
