// Stand-in for the host's feed activity (a feed screen for Screens.isFeed), with the overlay views the rules name.
package com.ss.android.ugc.aweme.main

import X.`0wtp`
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.ss.android.ugc.aweme.ability.BottomTabAbility
import com.ss.android.ugc.aweme.comment.ui.CommentPanelView
import com.ss.android.ugc.aweme.feed.danmaku.view.DanmakuVisibilityFrameLayout
import com.ss.android.ugc.aweme.feed.event.VideoEvent
import com.ss.android.ugc.aweme.feed.model.Aweme
import com.ss.android.ugc.aweme.feed.panel.FullFeedFragmentPanel
import com.ss.android.ugc.aweme.feed.player.VideoEngine
import com.ss.android.ugc.aweme.feed.plato.business.contentconsumption.cleanmode.CleanModePresenter
import com.ss.android.ugc.aweme.feed.ui.AwemeIntroInfoLayout
import com.ss.android.ugc.aweme.feed.ui.CollectAction
import com.ss.android.ugc.aweme.feed.ui.FeedAdapter
import com.ss.android.ugc.aweme.feed.ui.FeedPager
import com.ss.android.ugc.aweme.feed.ui.FeedRecommendFragment
import com.ss.android.ugc.aweme.feed.ui.FeedRightScaleView
import com.ss.android.ugc.aweme.feed.ui.FollowAction
import com.ss.android.ugc.aweme.feed.ui.LikeClickListener
import de.robv.android.xposed.XposedBridge
import io.github.jalvator.dtc.R

class MainActivity : FragmentActivity() {
    val engine = VideoEngine()
    val panel = FullFeedFragmentPanel(engine)
    // Four videos: 30 s, 12 min, 15 min, 20 s.
    val adapter = FeedAdapter(mutableListOf(Aweme("v1", 30_000), Aweme("v2", 720_000), Aweme("v3", 900_000), Aweme("v4", 20_000)))
    val collect = CollectAction(panel)
    val follow = FollowAction()
    lateinit var pager: FeedPager
    lateinit var feed: FeedRecommendFragment
    lateinit var presenter: CleanModePresenter
    lateinit var titleBar: MainTitleBar
    lateinit var rightColumn: FeedRightScaleView
    lateinit var likeButton: ImageView
    lateinit var collectButton: ImageView
    lateinit var followButton: ImageView
    lateinit var intro: AwemeIntroInfoLayout
    lateinit var bottomTabs: MainBottomTabContainer
    lateinit var danmaku: DanmakuVisibilityFrameLayout
    lateinit var danmakuEntrance: ImageView
    lateinit var comments: CommentPanelView
    private val main = Handler(Looper.getMainLooper())
    private var paused = false

    override fun onCreate(savedInstanceState: Bundle?) {
        if (!XposedBridge.enteringOriginal(ON_CREATE)) {
            XposedBridge.invokeHooked(ON_CREATE, this, arrayOf(savedInstanceState))
            return
        }
        super.onCreate(savedInstanceState)
        val root = FrameLayout(this)
        // The pager shows the video itself: no rule names it, so it always stays.
        pager = FeedPager(this, adapter, panel)
        root.addView(pager, FrameLayout.LayoutParams(-1, -1))
        feed = FeedRecommendFragment(pager)
        panel.mContext = this
        panel.mFragment = feed
        danmaku = DanmakuVisibilityFrameLayout(this)
        root.addView(danmaku, FrameLayout.LayoutParams(-1, 600, Gravity.TOP))
        presenter = CleanModePresenter(danmaku)
        titleBar = MainTitleBar(this)
        root.addView(titleBar, FrameLayout.LayoutParams(-1, 120, Gravity.TOP))
        rightColumn = FeedRightScaleView(this)
        likeButton = ImageView(this).apply { setOnClickListener(LikeClickListener(panel)) }
        collectButton = ImageView(this).apply { setOnClickListener(collect::clickView) }
        followButton = ImageView(this).apply { setOnClickListener { panel.current?.let(follow::follow) } }
        listOf(followButton, likeButton, collectButton).forEach { rightColumn.addView(it, 120, 120) }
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
        pager.setCurrentItem(0)
    }

    override fun onResume() {
        super.onResume()
        if (paused) feed.onReturn()
        paused = false
        // Playback resumes once the screen is back.
        main.post { panel.LLLIIL(VideoEvent(VideoEvent.RESUME)) }
    }

    override fun onPause() {
        super.onPause()
        paused = true
        panel.handlePause(false)
    }

    // The comment panel hides the danmaku while it is open.
    fun showComments(open: Boolean) {
        comments.visibility = if (open) View.VISIBLE else View.GONE
        presenter.setVisibility(danmaku, if (open) View.GONE else View.VISIBLE)
        panel.onCommentDialogEvent(`0wtp`(if (open) 1 else 0, hashCode()))
    }

    private companion object {
        val ON_CREATE = MainActivity::class.java.getDeclaredMethod("onCreate", Bundle::class.java)
    }
}
