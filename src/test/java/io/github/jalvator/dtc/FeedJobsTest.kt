/*
 * Robolectric tests of the feed features inside the host's MainActivity. Each test launches it
 * through the HostHarness rule with FeatureOptions pairs as settings, drives the host's pager,
 * panel, buttons and engine, and then checks the result: view alphas, toasts, dialogs, playback,
 * pager position, adapter size and system UI flags. Tests that try an option both ways call
 * host.reset() before every launch, so the rounds do not share an activity.
 */
package io.github.jalvator.dtc

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import com.ss.android.ugc.aweme.feed.model.AwemeStatus
import com.ss.android.ugc.aweme.main.MainActivity
import com.ss.android.ugc.aweme.setting.ui.DouYinSettingNewVersionActivity
import com.ss.android.ugc.aweme.shortvideo.event.VideoPlayerStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowHostInstrumentation::class])
class FeedJobsTest {
    @get:Rule val host = HostHarness()

    /**
     * Launches MainActivity with each pair's FeatureOptions key set to its value. It returns the
     * controller, whose get() is the running activity and whose pause() and resume() drive its
     * lifecycle.
     */
    private fun feed(vararg settings: Pair<String, Any>) = host.launch(MainActivity::class.java, *settings)

    @Test
    fun overlayOpacityPerEdgeRefreshedOnFeedChangeAndResetOnPause() {
        val controller = feed(FeatureOptions.OPACITY to true, FeatureOptions.TOP_ALPHA to 40, FeatureOptions.BOTTOM_ALPHA to 60)
        val feed = controller.get()
        // The list runs top edge, bottom edge, then the views left alone. With TOP_ALPHA 40 and
        // BOTTOM_ALPHA 60, the title bar gets 0.4 and the bottom tabs and intro get 0.6, while the
        // right column and pager stay at 1.
        fun alphas() = listOf(feed.titleBar, feed.bottomTabs, feed.intro, feed.rightColumn, feed.pager).map { it.alpha }
        host.idle(2000)
        assertEquals(listOf(0.4f, 0.6f, 0.6f, 1f, 1f), alphas())
        // The host binds the next item's views afresh; the feed change sweeps them again.
        feed.intro.alpha = 1f
        // Idling alone must not touch the reset intro, because the sweep follows a feed change,
        // not the clock.
        host.idle(2000)
        assertEquals(1f, feed.intro.alpha)
        feed.pager.setCurrentItem(1)
        host.idle(2000)
        assertEquals(0.6f, feed.intro.alpha)
        controller.pause()
        host.idle()
        assertEquals(listOf(1f, 1f, 1f, 1f, 1f), alphas())
    }

    @Test
    fun longVideoNoticeOncePerItemButNotForTheFirst() {
        val feed = feed(FeatureOptions.LONG_VIDEO to true, FeatureOptions.LONG_VIDEO_MINUTES to 12).get()
        // With LONG_VIDEO_MINUTES 12, the first item gets no notice even at 15 minutes. Item 1, at
        // exactly 12 minutes, gets a single toast though two sources report it, so the limit is
        // inclusive and repeats are dropped. Item 3, at 20 s, is under the limit.
        feed.pager.setCurrentItem(2) // 15 min, the first item seen
        feed.pager.setCurrentItem(1) // 12 min, reported by both the pager and the panel
        feed.pager.setCurrentItem(3) // 20 s
        host.idle()
        assertEquals(1, ShadowToast.shownToastCount())
        // Item 2 now counts because it is no longer the first item seen, which brings the count to
        // 2.
        feed.pager.setCurrentItem(2) // 15 min, now a later item
        host.idle()
        assertEquals(2, ShadowToast.shownToastCount())
        // Each toast tells its own item's length.
        listOf("12:00", "15:00").forEach { assertTrue(ShadowToast.showedToast(host.app.getString(R.string.feature_long_video_notice, it))) }
    }

    @Test
    fun likeCollectAndFollowWaitForConfirmation() {
        var feed = feed().get()
        val item = feed.panel.current!!
        // Idles so the confirmation dialog is shown, presses the given button on the newest
        // dialog, then idles again so an accepted action reaches the item.
        fun answer(button: Int) {
            host.idle()
            ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
            host.idle()
        }
        feed.likeButton.performClick()
        assertEquals(0, item.likes)
        answer(AlertDialog.BUTTON_POSITIVE)
        feed.collectButton.performClick()
        answer(AlertDialog.BUTTON_NEGATIVE)
        feed.followButton.performClick()
        answer(AlertDialog.BUTTON_POSITIVE)
        assertEquals(listOf(1, 0, 1), listOf(item.likes, item.collects, item.follows))
        host.reset()
        // With confirmation off, one click counts at once, with no dialog and no idling.
        feed = feed(FeatureOptions.CONFIRM_ACTIONS to false).get()
        feed.likeButton.performClick()
        assertEquals(1, feed.panel.current!!.likes)
    }

    @Test
    fun completedVideoPausesInsteadOfLooping() {
        for (pauseCompleted in listOf(true, false)) {
            host.reset()
            val feed = feed(FeatureOptions.PAUSE_COMPLETED to pauseCompleted).get()
            feed.panel.onVideoPlayerEvent(VideoPlayerStatus(VideoPlayerStatus.COMPLETED))
            assertEquals(!pauseCompleted, feed.engine.playing)
        }
    }

    @Test
    fun noAutomaticResumeBackInTheForeground() {
        for (blockResume in listOf(true, false)) {
            host.reset()
            val controller = feed(FeatureOptions.BLOCK_RESUME to blockResume)
            assertTrue(controller.get().engine.playing)
            // Runs a background and foreground round trip; with BLOCK_RESUME on, the engine stays
            // stopped.
            controller.pause().resume()
            host.idle()
            assertEquals(!blockResume, controller.get().engine.playing)
        }
    }

    @Test
    fun feedKeepsItsPlaceAndUnavailableVideos() {
        for (keep in listOf(true, false)) {
            host.reset()
            val controller = feed(FeatureOptions.KEEP_FEED_ON_RETURN to keep, FeatureOptions.KEEP_UNAVAILABLE_VIDEO to keep)
            val feed = controller.get()
            feed.pager.setCurrentItem(2)
            controller.pause().resume()
            // Coming back from the background keeps item 2 when the option is on and returns to
            // item 0 when it is off.
            assertEquals(if (keep) 2 else 0, feed.pager.mCurItem)
            feed.adapter.onVideoUnavailable(AwemeStatus(1, 0), feed.adapter.getItem(3))
            // The feed holds four items. An unavailable one stays when kept, and is dropped,
            // leaving three, when not.
            assertEquals(if (keep) 4 else 3, feed.adapter.items.size)
        }
    }

    @Test
    fun barsHiddenOnFeedScreensOnly() {
        val controller = feed(FeatureOptions.HIDE_STATUS_BAR to true)
        val decor = controller.get().window.decorView
        val status = View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        assertEquals(status, decor.systemUiVisibility)
        // The host shows the bars again with a flag of its own; the next play hides them again.
        decor.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        controller.get().engine.play()
        // The status flags are ORed back in, so the host's own LAYOUT_STABLE flag survives.
        assertEquals(status or View.SYSTEM_UI_FLAG_LAYOUT_STABLE, decor.systemUiVisibility)
        // A new snapshot turns the status bar switch off and the navigation one on.
        Settings.write(host.app, FeatureOptions.HIDE_STATUS_BAR, false)
        Settings.write(host.app, FeatureOptions.HIDE_NAVIGATION_BAR, true)
        controller.pause()
        // The changed settings reach the activity as a packed snapshot in the EXTRA_SYNC_SETTINGS
        // extra, set between pause and resume.
        controller.get().intent = Intent().putExtra(Settings.EXTRA_SYNC_SETTINGS, Settings.pack(Settings.snapshot(host.app)))
        controller.resume()
        val navigation = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        // The status flags are gone and the navigation ones are in, while LAYOUT_STABLE is still
        // kept.
        assertEquals(navigation or View.SYSTEM_UI_FLAG_LAYOUT_STABLE, decor.systemUiVisibility)
        val other = host.start(DouYinSettingNewVersionActivity::class.java).get()
        assertEquals(0, other.window.decorView.systemUiVisibility)
        assertFalse(host.logged("DTC immersive failed"))
    }
}
