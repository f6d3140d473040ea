package io.github.jalvator.dtc

import android.view.MotionEvent
import android.view.View
import com.ss.android.ugc.aweme.main.MainActivity
import com.ss.android.ugc.aweme.setting.ui.DouYinSettingNewVersionActivity
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowHostInstrumentation::class])
class FeedCleanTest {
    @get:Rule val host = HostHarness()

    private fun MainActivity.doubleTap() {
        panel.onDoubleTap(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
        host.idle()
    }

    // Alphas of the video, title bar, right column, intro, bottom tabs, danmaku and danmaku entrance.
    private fun MainActivity.alphas() = listOf(pager, titleBar, rightColumn, intro, bottomTabs, danmaku, danmakuEntrance).map { it.alpha }

    private val shown = listOf(1f, 1f, 1f, 1f, 1f, 1f, 1f)
    private val clean = listOf(1f, 0f, 0f, 0f, 0f, 0f, 0f)

    @Test
    fun doubleTapCleansTheFeedUntilTappedAgainPausedOrLeft() {
        val controller = host.launch(MainActivity::class.java)
        val feed = controller.get()
        feed.doubleTap()
        assertEquals(clean, feed.alphas())
        assertEquals(0, feed.panel.current!!.likes)
        feed.doubleTap()
        assertEquals(shown, feed.alphas())
        feed.doubleTap()
        // A pause restores once it has settled (no play within 300 ms); a play hides again.
        Thread.sleep(350)
        feed.engine.pause()
        host.idle(200)
        assertEquals(shown, feed.alphas())
        feed.engine.play()
        host.idle()
        assertEquals(clean, feed.alphas())
        // Leaving the feed disarms: back on it, plays no longer hide.
        controller.pause()
        host.start(DouYinSettingNewVersionActivity::class.java)
        assertEquals(shown, feed.alphas())
        controller.resume()
        host.idle(2000)
        assertEquals(shown, feed.alphas())
    }

    @Test
    fun doubleTapSwitchesOffLeaveTheHostsLike() {
        val feed = host.launch(MainActivity::class.java, FeatureOptions.DOUBLE_TAP_CLEAN to false, FeatureOptions.DISABLE_DOUBLE_TAP_DIGG to false).get()
        feed.doubleTap()
        assertEquals(shown, feed.alphas())
        assertEquals(1, feed.panel.current!!.likes)
    }

    @Test
    fun danmakuStaysInCleanModeAndWhileCommentsAreOpen() {
        var feed = host.launch(MainActivity::class.java, FeatureOptions.KEEP_DANMAKU_CLEAN to true).get()
        feed.doubleTap()
        assertEquals(listOf(1f, 0f, 0f, 0f, 0f, 1f, 0f), feed.alphas())
        host.reset()
        feed = host.launch(MainActivity::class.java, FeatureOptions.KEEP_DANMAKU_COMMENTS to true).get()
        feed.doubleTap()
        assertEquals(clean, feed.alphas())
        feed.showComments(true)
        host.idle()
        assertEquals(listOf(1f, 0f, 0f, 0f, 0f, 1f, 0f), feed.alphas())
        assertEquals(View.VISIBLE, feed.danmaku.visibility)
        feed.showComments(false)
        host.idle(500)
        assertEquals(clean, feed.alphas())
        // Without the switch the host hides the danmaku while comments are open.
        host.reset()
        feed = host.launch(MainActivity::class.java).get()
        feed.showComments(true)
        assertEquals(View.GONE, feed.danmaku.visibility)
    }
}
