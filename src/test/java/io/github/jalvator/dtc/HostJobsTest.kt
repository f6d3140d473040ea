/*
 * Tests each feature job the module installs into the host classes. For each case, feed() starts a
 * new host process with the chosen settings. The test then calls host code directly and checks the
 * result: lists, view sizes and visibility, clipboard text, held-back reports or an added settings
 * row. Where several switches share a test, only one is on per round, so each effect points to its
 * own switch. The sizing test calls OverflowSizing.fit with plain numbers and needs no host.
 */
package io.github.jalvator.dtc

import X.`0ZSS`
import X.`0ZST`
import X.`0njV`
import X.`0npI`
import X.`1Imu`
import X.`1Imv`
import android.app.Activity
import android.content.ClipboardManager
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import com.bytedance.ies.dmt.ui.common.views.CommonItemView
import com.ss.android.ugc.aweme.feed.CountFormatter
import com.ss.android.ugc.aweme.feed.FeedAllScreenHelper
import com.ss.android.ugc.aweme.feed.colorring.FeedAvatarColorRingPresenter
import com.ss.android.ugc.aweme.feed.model.Aweme
import com.ss.android.ugc.aweme.feed.quick.presenter.FeedAvatarPresenter
import com.ss.android.ugc.aweme.im.MarkConversationReadHandler
import com.ss.android.ugc.aweme.im.TypingStatusReporter
import com.ss.android.ugc.aweme.main.BottomSpace
import com.ss.android.ugc.aweme.main.BottomTabBar
import com.ss.android.ugc.aweme.main.MainActivity
import com.ss.android.ugc.aweme.profile.ProfileVisitRecorder
import com.ss.android.ugc.aweme.profile.model.User
import com.ss.android.ugc.aweme.setting.ui.DouYinSettingNewVersionActivity
import com.ss.android.ugc.aweme.share.ShareLinkCopier
import com.ss.android.ugc.aweme.share.config.ShareLinkConfig
import de.robv.android.xposed.XposedBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The menu, native space, bottom bar, overflow, avatar, privacy, share and settings-entry jobs, each switched on then off. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowHostInstrumentation::class])
class HostJobsTest {
    @get:Rule val host = HostHarness()

    /**
     * The rule has already reset before the first feed() of a test, so only the later calls reset
     * again.
     */
    private var loaded = false

    /** A host process with these settings, its feed resumed and the module installed. */
    private fun feed(vararg settings: Pair<String, Any>, apk: String = HostHarness.HOST_APK): MainActivity {
        if (loaded) host.reset()
        loaded = true
        host.settings(*settings)
        // The apk parameter lets a test load from a copy made by apkWithout.
        host.load(host.param(apk = apk))
        return host.start(MainActivity::class.java).get()
    }

    @Test
    fun homeMenusLoseTheChosenTabsButNeverEmpty() {
        val choice = arrayOf(
            FeatureOptions.TOP_ITEMS to setOf("homepage_follow", "homepage_mall"),
            FeatureOptions.BOTTOM_ITEMS to setOf("homepage_home", "homepage_profile"),
        )
        // Each menu follows its own switch.
        feed(*choice, FeatureOptions.HIDE_TOP to true, FeatureOptions.HIDE_BOTTOM to false)
        // HIDE_TOP on: the two chosen tabs are gone from `0ZSS`().LLJI(), while the bottom list
        // from LJJJJ() keeps every tab.
        assertEquals(listOf("homepage_hot_container", "homepage_nearby"), `0ZSS`().LLJI())
        assertEquals(listOf("homepage_home", "homepage_familiar", "homepage_publish", "homepage_notification", "homepage_profile"), `0ZSS`().LJJJJ())
        // The switches swapped: the top list keeps both chosen tabs, and the bottom list loses
        // homepage_home and homepage_profile.
        feed(*choice, FeatureOptions.HIDE_TOP to false, FeatureOptions.HIDE_BOTTOM to true)
        assertEquals(listOf("homepage_hot_container", "homepage_follow", "homepage_mall", "homepage_nearby"), `0ZSS`().LLJI())
        assertEquals(listOf("homepage_familiar", "homepage_publish", "homepage_notification"), `0ZSS`().LJJJJ())
        // Every tab of this menu is chosen: the last one stays.
        assertEquals(listOf("homepage_profile"), `0ZST`().LJJJJ())
    }

    /** The host builds its native space adaptation for [activity] (top 120, bottom 160) and runs it: the heights it gave. */
    private fun spaces(activity: Activity): Pair<Int, Int> {
        // Both views start at height 0. The 120 and 160 in args are the heights the host assigns
        // when no hook changes them.
        val top = View(activity).apply { layoutParams = ViewGroup.LayoutParams(-1, 0) }
        val bottom = View(activity).apply { layoutParams = ViewGroup.LayoutParams(-1, 0) }
        val args = arrayOf(activity, FrameLayout(activity), bottom, top, activity.resources.displayMetrics, false, 0, 120, 160, 0, "feed", "home", `1Imv`())
        (XposedBridge.invokeHooked(`1Imu`::class.java.declaredConstructors.single(), null, args) as Runnable).run()
        return top.layoutParams.height to bottom.layoutParams.height
    }

    @Test
    fun feedNativeSpacesGetNoHeight() {
        val feed = feed(Settings.TOP to true, Settings.BOTTOM to true)
        // With both switches on, the feed's top and bottom spaces get height 0.
        assertEquals(0 to 0, spaces(feed))
        // Not a feed screen: left as the host sized it.
        assertEquals(120 to 160, spaces(host.start(DouYinSettingNewVersionActivity::class.java).get()))
        // Each edge follows its own switch.
        assertEquals(120 to 0, spaces(feed(Settings.TOP to false, Settings.BOTTOM to true)))
    }

    @Test
    fun bottomTabBarStaysClearAndTheSpacerHidden() {
        // Each round starts a new process, first with the switch on, then off.
        for (on in listOf(true, false)) {
            val feed = feed(Settings.BOTTOM to on)
            val bar = BottomTabBar(feed).apply { changeColor(Color.WHITE, Color.BLACK) }
            val space = BottomSpace(feed).apply { updateVisibility(View.VISIBLE, "home") }
            // With the switch on, changeColor leaves no ColorDrawable behind, so the safe cast
            // yields null. With it off, the host's white stays.
            assertEquals(if (on) null else Color.WHITE, (bar.background as? ColorDrawable)?.color)
            assertEquals(if (on) View.GONE else View.VISIBLE, space.visibility)
            // Laid out again after something else showed it.
            space.visibility = View.VISIBLE
            space.layoutParams = ViewGroup.LayoutParams(-1, 80)
            // Once the switch is on, the new layout params still leave the spacer GONE. With it
            // off, the spacer stays VISIBLE.
            assertEquals(if (on) View.GONE else View.VISIBLE, space.visibility)
        }
    }

    @Test
    fun bottomClearHooksNothingWhenTheSpacerIsNotFound() {
        // BottomSpace is taken out of the scanned APK, so the job cannot find the spacer.
        val feed = feed(Settings.BOTTOM to true, apk = host.apkWithout(BottomSpace::class.java.name))
        assertTrue(host.logged("DTC bottom clear: spacer not found"))
        // The job logs its message and hooks nothing, so even the bar keeps the host's white.
        assertEquals(Color.WHITE, (BottomTabBar(feed).apply { changeColor(Color.WHITE, Color.BLACK) }.background as ColorDrawable).color)
    }

    @Test
    fun oversizedVideosAndPhotosShrinkToTheScreen() {
        val screen = Resources.getSystem().displayMetrics
        // h and w are the screen's height and width in pixels; every size below is written as
        // height to width.
        val (h, w) = screen.heightPixels to screen.widthPixels
        val keys = listOf(Settings.OVERFLOW_Y, Settings.OVERFLOW_X, Settings.IMAGE_OVERFLOW_X)
        fun View.size() = layoutParams.height to layoutParams.width
        fun video(feed: MainActivity, height: Int, width: Int, type: Int = 0) =
            View(feed).also { FeedAllScreenHelper.resizeView(height, width, 0, it, Aweme("v", 1000, type), "feed") }.size()
        // One switch on at a time: a tall video, a wide one, a tall ad and a wide photo.
        val sizes = keys.map { on ->
            val feed = feed(*keys.map { it to (it == on) }.toTypedArray())
            // The photo asks for a width of 2w and a height of 600 through the host's image
            // sizing.
            val photo = View(feed).also { `0npI`().LJJ(it, 2 * w, 600, 0, 0, `0njV`.FIT, null) }.size()
            listOf(video(feed, 2 * h, w / 2), video(feed, h / 2, 2 * w), video(feed, 2 * h, w / 2, type = 1), photo)
        }
        // The sizes the host itself sets; a switch that is off leaves its case at these values.
        val (tall, wide, photo) = listOf(2 * h to w / 2, h / 2 to 2 * w, 600 to 2 * w)
        // OVERFLOW_Y only: the tall video (2h, w/2) is capped to height h, and the width keeps the
        // ratio, so w/4. Everything else is unchanged.
        assertEquals(listOf(h to w / 4, wide, tall, photo), sizes[0])
        // OVERFLOW_X only: the wide video (h/2, 2w) is capped to width w, so its height halves to
        // h/4.
        assertEquals(listOf(tall, h / 4 to w, tall, photo), sizes[1])
        // IMAGE_OVERFLOW_X only: the photo (600, 2w) becomes (300, w); the videos keep their size.
        assertEquals(listOf(tall, wide, tall, 300 to w), sizes[2])
    }

    @Test
    fun sizingKeepsTheRatioNeverGrowsAndKeepsOnePixel() {
        // The second value, 2000, is above the fourth, 1000, with horizontal on. Both values
        // halve: 1000 to 500 and 2000 to 1000.
        assertEquals(OverflowSizing.Size(500, 1000), OverflowSizing.fit(1000, 2000, 5000, 1000, horizontal = true, vertical = false))
        // Only the axes switched on are capped, and nothing grows.
        assertEquals(OverflowSizing.Size(1000, 2000), OverflowSizing.fit(1000, 2000, 500, 1000, horizontal = false, vertical = false))
        assertEquals(OverflowSizing.Size(100, 200), OverflowSizing.fit(100, 200, 500, 1000, horizontal = true, vertical = true))
        // Scaling 5000 down to 1000 would make 1 into 0.2. The result is floored at 1 pixel
        // instead of 0.
        assertEquals(OverflowSizing.Size(1, 1000), OverflowSizing.fit(1, 5000, 5000, 1000, horizontal = true, vertical = false))
        // A zero first value comes back as it was, with no scaling at all.
        assertEquals(OverflowSizing.Size(0, 5000), OverflowSizing.fit(0, 5000, 5000, 1000, horizontal = true, vertical = true))
    }

    @Test
    fun avatarRingsFollowButtonAndCountsAsSwitched() {
        val keys = listOf(FeatureOptions.HIDE_AVATAR_RING, FeatureOptions.HIDE_AVATAR_FOLLOW, FeatureOptions.SHOW_EXACT_COUNTS)
        // One switch on at a time, so none can stand in for another.
        for (on in keys) {
            val feed = feed(*keys.map { it to (it == on) }.toTypedArray())
            val aweme = Aweme("v", 1000).apply { author = User().apply { roomId = 42L } }
            // Both the ring and the live view start GONE, so only the host's binding can make them
            // visible. With the switch off, they are not expected to stay hidden.
            val ring = View(feed).apply { visibility = View.GONE }
            FeedAvatarColorRingPresenter(ring).bindColorRing(aweme, false, true)
            val follow = ImageView(feed).apply { id = 0x7f0a45d0; isClickable = true }
            val live = View(feed).apply { visibility = View.GONE }
            FeedAvatarPresenter(aweme, live, FrameLayout(feed).apply { addView(follow) }).apply {
                setupAvatarShareIcon()
                updateFollowView(0, false)
            }
            // Four flags: ring hidden, live view hidden, follow button hidden, and follow button
            // no longer clickable.
            val hidden = listOf(ring.visibility, live.visibility, follow.visibility).map { it == View.GONE } + !follow.isClickable
            assertEquals(listOf(on == keys[0], on == keys[0], on == keys[1], on == keys[1]), hidden)
            // SHOW_EXACT_COUNTS turns the host's short form 1.2w into the full 12345.
            assertEquals(if (on == keys[2]) "12345" else "1.2w", CountFormatter.format(12_345L))
        }
    }

    @Test
    fun privacyHoldsBackReceiptsTypingAndVisits() {
        val keys = listOf(FeatureOptions.BLOCK_READ_RECEIPT, FeatureOptions.BLOCK_TYPING_STATUS, FeatureOptions.HIDE_PROFILE_VISITS)
        // One switch on at a time: it holds back its own report and leaves the others to the host.
        for (on in keys) {
            feed(*keys.map { it to (it == on) }.toTypedArray())
            val read = MarkConversationReadHandler().apply { doMark(7L); doRequest(false) }
            val typing = TypingStatusReporter().apply { checkAndRefreshTypingStatus(1L) }
            val visits = ProfileVisitRecorder().apply { recordEnterProfile("u1", "feed") }.visits
            // Each flag is true when a report was held back: read index left at -1 and no receipt
            // sent, no typing status sent, no profile visit recorded.
            val held = listOf(read.lastReadIndex == -1L, read.sentReceipts == 0, typing.sentStatuses == 0, visits.isEmpty())
            assertEquals(listOf(on == keys[0], on == keys[0], on == keys[1], on == keys[2]), held)
        }
    }

    @Test
    fun shareCopiesTheBareLink() {
        for (on in listOf(true, false)) {
            val feed = feed(FeatureOptions.CLEAN_SHARE_LINK to on)
            // The host would join the share title and the padded link; with the switch on, only
            // the trimmed link reaches the clipboard.
            ShareLinkCopier().copyLink(ShareLinkConfig("Look at this"), feed, " https://v.example/abc\n", {})
            val clip = feed.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
            assertEquals(if (on) "https://v.example/abc" else "Look at this  https://v.example/abc\n", clip)
        }
    }

    /**
     * Walks the view tree depth first and collects every view tagged "dtc:settings-entry".
     */
    private fun View.tagged(): List<View> =
        listOfNotNull(takeIf { tag == "dtc:settings-entry" }) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).tagged() } } ?: emptyList())

    @Test
    fun settingsScreenGetsOneRowThatOpensTheModule() {
        feed()
        val screen = host.start(DouYinSettingNewVersionActivity::class.java).get()
        // The 5-second idle lets the row that the module adds later run before the tree is
        // searched.
        host.idle(5_000)
        val content = screen.findViewById<ViewGroup>(android.R.id.content)!!
        // single() fails the test if the row was added more than once or not at all.
        val row = content.tagged().single() as ViewGroup
        // In the scrolling list, beside the host's own three rows.
        assertEquals(4, (row.parent as ViewGroup).childCount)
        assertSame(CommonItemView::class.java, row.getChildAt(0).javaClass)
        // Nothing was started before the tap, so the started activity checked below can only come
        // from the row's click.
        assertNull(shadowOf(screen).nextStartedActivity)
        assertTrue(row.getChildAt(0).performClick())
        assertEquals("io.github.jalvator.dtc.SettingsActivity", shadowOf(screen).nextStartedActivity.component!!.className)
        assertFalse(host.logged("settings entry failed"))
    }
}
