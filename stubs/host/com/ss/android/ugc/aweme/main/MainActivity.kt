// Stand-in for the host's feed activity (a feed screen for Screens.isFeed), with the overlay views the rules name.
package com.ss.android.ugc.aweme.main

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.ss.android.ugc.aweme.ability.BottomTabAbility
import com.ss.android.ugc.aweme.comment.ui.CommentPanelView
import com.ss.android.ugc.aweme.feed.danmaku.view.DanmakuVisibilityFrameLayout
import com.ss.android.ugc.aweme.feed.ui.AwemeIntroInfoLayout
import com.ss.android.ugc.aweme.feed.ui.FeedRightScaleView
import de.robv.android.xposed.XposedBridge
import io.github.jalvator.dtc.R

class MainActivity : FragmentActivity() {
    lateinit var video: View
    lateinit var titleBar: MainTitleBar
    lateinit var rightColumn: FeedRightScaleView
    lateinit var intro: AwemeIntroInfoLayout
    lateinit var bottomTabs: MainBottomTabContainer
    lateinit var danmaku: DanmakuVisibilityFrameLayout
    lateinit var danmakuEntrance: ImageView
    lateinit var comments: CommentPanelView

    override fun onCreate(savedInstanceState: Bundle?) {
        if (!XposedBridge.enteringOriginal(ON_CREATE)) {
            XposedBridge.invokeHooked(ON_CREATE, this, arrayOf(savedInstanceState))
            return
        }
        super.onCreate(savedInstanceState)
        val root = FrameLayout(this)
        // The video itself: no rule names it, so it always stays.
        video = View(this)
        root.addView(video, FrameLayout.LayoutParams(-1, -1))
        danmaku = DanmakuVisibilityFrameLayout(this)
        root.addView(danmaku, FrameLayout.LayoutParams(-1, 600, Gravity.TOP))
        titleBar = MainTitleBar(this)
        root.addView(titleBar, FrameLayout.LayoutParams(-1, 120, Gravity.TOP))
        rightColumn = FeedRightScaleView(this)
        root.addView(rightColumn, FrameLayout.LayoutParams(160, 800, Gravity.END or Gravity.CENTER_VERTICAL))
        intro = AwemeIntroInfoLayout(this)
        intro.addView(TextView(this).apply { text = "@author" })
        root.addView(intro, FrameLayout.LayoutParams(-1, 240, Gravity.BOTTOM).apply { bottomMargin = 160 })
        // The danmaku entrance is found by the module's own id, R.id.fj7.
        danmakuEntrance = ImageView(this).apply { id = R.id.fj7 }
        root.addView(danmakuEntrance, FrameLayout.LayoutParams(96, 96, Gravity.BOTTOM).apply { bottomMargin = 400 })
        bottomTabs = MainBottomTabContainer(this)
        root.addView(bottomTabs, FrameLayout.LayoutParams(-1, 160, Gravity.BOTTOM))
        comments = CommentPanelView(this).apply { visibility = View.GONE }
        root.addView(comments, FrameLayout.LayoutParams(-1, 1200, Gravity.BOTTOM))
        setContentView(root)
        BottomTabAbility.attach(this, bottomTabs)
    }

    private companion object {
        val ON_CREATE = MainActivity::class.java.getDeclaredMethod("onCreate", Bundle::class.java)
    }
}
