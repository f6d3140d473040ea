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

    private var loaded = false

    /** A host process with these settings, its feed resumed and the module installed. */
    private fun feed(vararg settings: Pair<String, Any>, apk: String = HostHarness.HOST_APK): MainActivity {
        if (loaded) host.reset()
        loaded = true
        host.settings(*settings)
        host.load(host.param(apk = apk))
        return host.start(MainActivity::class.java).get()
    }

    private fun flags(on: Boolean, vararg keys: String) = keys.map { it to on }.toTypedArray()

    @Test
    fun homeMenusLoseTheChosenTabsButNeverEmpty() {
        val choice = arrayOf(
            FeatureOptions.TOP_ITEMS to setOf("homepage_follow", "homepage_mall"),
            FeatureOptions.BOTTOM_ITEMS to setOf("homepage_home", "homepage_profile"),
        )
        feed(*choice, *flags(true, FeatureOptions.HIDE_TOP, FeatureOptions.HIDE_BOTTOM))
        assertEquals(listOf("homepage_hot_container", "homepage_nearby"), `0ZSS`().LLJI())
        assertEquals(listOf("homepage_familiar", "homepage_publish", "homepage_notification"), `0ZSS`().LJJJJ())
        // Every tab of this menu is chosen: the last one stays.
        assertEquals(listOf("homepage_profile"), `0ZST`().LJJJJ())
        feed(*choice, *flags(false, FeatureOptions.HIDE_TOP, FeatureOptions.HIDE_BOTTOM))
        assertEquals(listOf("homepage_hot_container", "homepage_follow", "homepage_mall", "homepage_nearby"), `0ZSS`().LLJI())
        assertEquals(listOf("homepage_home", "homepage_profile"), `0ZST`().LJJJJ())
    }

    /** The host builds its native space adaptation for [activity] (top 120, bottom 160) and runs it: the heights it gave. */
    private fun spaces(activity: Activity): Pair<Int, Int> {
        val top = View(activity).apply { layoutParams = ViewGroup.LayoutParams(-1, 0) }
        val bottom = View(activity).apply { layoutParams = ViewGroup.LayoutParams(-1, 0) }
        val args = arrayOf(activity, FrameLayout(activity), bottom, top, activity.resources.displayMetrics, false, 0, 120, 160, 0, "feed", "home", `1Imv`())
        (XposedBridge.invokeHooked(`1Imu`::class.java.declaredConstructors.single(), null, args) as Runnable).run()
        return top.layoutParams.height to bottom.layoutParams.height
    }

    @Test
    fun feedNativeSpacesGetNoHeight() {
        val feed = feed(Settings.TOP to true, Settings.BOTTOM to true)
        assertEquals(0 to 0, spaces(feed))
        // Not a feed screen: left as the host sized it.
        assertEquals(120 to 160, spaces(host.start(DouYinSettingNewVersionActivity::class.java).get()))
        assertEquals(120 to 160, spaces(feed(Settings.TOP to false, Settings.BOTTOM to false)))
    }

    @Test
    fun bottomTabBarStaysClearAndTheSpacerHidden() {
        for (on in listOf(true, false)) {
            val feed = feed(Settings.BOTTOM to on)
            val bar = BottomTabBar(feed).apply { changeColor(Color.WHITE, Color.BLACK) }
            val space = BottomSpace(feed).apply { updateVisibility(View.VISIBLE, "home") }
            assertEquals(if (on) null else Color.WHITE, (bar.background as? ColorDrawable)?.color)
            assertEquals(if (on) View.GONE else View.VISIBLE, space.visibility)
            // Laid out again after something else showed it.
            space.visibility = View.VISIBLE
            space.layoutParams = ViewGroup.LayoutParams(-1, 80)
            assertEquals(if (on) View.GONE else View.VISIBLE, space.visibility)
        }
    }

    @Test
    fun bottomClearHooksNothingWhenTheSpacerIsNotFound() {
        val feed = feed(Settings.BOTTOM to true, apk = host.apkWithout(BottomSpace::class.java.name))
        assertTrue(host.logged("DTC bottom clear: spacer not found"))
        assertEquals(Color.WHITE, (BottomTabBar(feed).apply { changeColor(Color.WHITE, Color.BLACK) }.background as ColorDrawable).color)
    }

    @Test
    fun oversizedVideosAndPhotosShrinkToTheScreen() {
        val screen = Resources.getSystem().displayMetrics
        val tall = screen.heightPixels * 2
        val sizes = listOf(true, false).map { on ->
            val feed = feed(*flags(on, Settings.OVERFLOW_X, Settings.OVERFLOW_Y, Settings.IMAGE_OVERFLOW_X))
            val video = View(feed).also { FeedAllScreenHelper.resizeView(tall, tall / 2, 0, it, Aweme("v", 1000), "feed") }
            val ad = View(feed).also { FeedAllScreenHelper.resizeView(tall, tall / 2, 0, it, Aweme("a", 1000, 1), "feed") }
            val photo = View(feed).also { `0npI`().LJJ(it, screen.widthPixels * 2, 600, 0, 0, `0njV`.FIT, null) }
            listOf(video, ad, photo).map { it.layoutParams.height to it.layoutParams.width }
        }
        assertEquals(listOf(screen.heightPixels to screen.heightPixels / 2, tall to tall / 2, 300 to screen.widthPixels), sizes[0])
        assertEquals(listOf(tall to tall / 2, tall to tall / 2, 600 to screen.widthPixels * 2), sizes[1])
    }

    @Test
    fun sizingKeepsTheRatioNeverGrowsAndKeepsOnePixel() {
        assertEquals(OverflowSizing.Size(500, 1000), OverflowSizing.fit(1000, 2000, 5000, 1000, horizontal = true, vertical = false))
        // Only the axes switched on are capped, and nothing grows.
        assertEquals(OverflowSizing.Size(1000, 2000), OverflowSizing.fit(1000, 2000, 500, 1000, horizontal = false, vertical = false))
        assertEquals(OverflowSizing.Size(100, 200), OverflowSizing.fit(100, 200, 500, 1000, horizontal = true, vertical = true))
        assertEquals(OverflowSizing.Size(1, 1000), OverflowSizing.fit(1, 5000, 5000, 1000, horizontal = true, vertical = false))
        assertEquals(OverflowSizing.Size(0, 5000), OverflowSizing.fit(0, 5000, 5000, 1000, horizontal = true, vertical = true))
    }

    @Test
    fun spaceRewriteTouchesOnlyTheAdaptationShape() {
        val args = arrayOf<Any?>(null, null, null, null, null, false, 9, 120, 0, 0, "", "", null)
        assertTrue(NativeSpaceArguments.rewrite(args, top = true, bottom = true))
        assertEquals(listOf(9, 0, 0), args.slice(6..8))
        // Already zero, or another argument shape: nothing changes.
        assertFalse(NativeSpaceArguments.rewrite(args, top = true, bottom = true))
        val other = arrayOf<Any?>(null, null, null, null, null, false, 9, 120, 160)
        assertFalse(NativeSpaceArguments.rewrite(other, top = true, bottom = true))
        assertEquals(listOf(120, 160), other.slice(7..8))
    }

    @Test
    fun avatarRingsFollowButtonAndCountsAsSwitched() {
        for (on in listOf(true, false)) {
            val feed = feed(*flags(on, FeatureOptions.HIDE_AVATAR_RING, FeatureOptions.HIDE_AVATAR_FOLLOW, FeatureOptions.SHOW_EXACT_COUNTS))
            val aweme = Aweme("v", 1000).apply { author = User().apply { roomId = 42L } }
            val ring = View(feed).apply { visibility = View.GONE }
            FeedAvatarColorRingPresenter(ring).bindColorRing(aweme, false, true)
            val follow = ImageView(feed).apply { id = 0x7f0a45d0; isClickable = true }
            val live = View(feed).apply { visibility = View.GONE }
            FeedAvatarPresenter(aweme, live, FrameLayout(feed).apply { addView(follow) }).apply {
                setupAvatarShareIcon()
                updateFollowView(0, false)
            }
            val shown = if (on) View.GONE else View.VISIBLE
            assertEquals(listOf(shown, shown, shown, !on), listOf(ring.visibility, live.visibility, follow.visibility, follow.isClickable))
            assertEquals(if (on) "12345" else "1.2w", CountFormatter.format(12_345L))
        }
    }

    @Test
    fun privacyHoldsBackReceiptsTypingAndVisits() {
        for (on in listOf(true, false)) {
            feed(*flags(on, FeatureOptions.BLOCK_READ_RECEIPT, FeatureOptions.BLOCK_TYPING_STATUS, FeatureOptions.HIDE_PROFILE_VISITS))
            val read = MarkConversationReadHandler().apply { doMark(7L); doRequest(false) }
            val typing = TypingStatusReporter().apply { checkAndRefreshTypingStatus(1L) }
            val visits = ProfileVisitRecorder().apply { recordEnterProfile("u1", "feed") }.visits
            if (on) assertEquals(listOf(-1L, 0, 0, emptyList<String>()), listOf(read.lastReadIndex, read.sentReceipts, typing.sentStatuses, visits))
            else assertEquals(listOf(7L, 1, 1, listOf("u1")), listOf(read.lastReadIndex, read.sentReceipts, typing.sentStatuses, visits))
        }
    }

    @Test
    fun shareCopiesTheBareLink() {
        for (on in listOf(true, false)) {
            val feed = feed(FeatureOptions.CLEAN_SHARE_LINK to on)
            ShareLinkCopier().copyLink(ShareLinkConfig("Look at this"), feed, " https://v.example/abc\n", {})
            val clip = feed.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
            assertEquals(if (on) "https://v.example/abc" else "Look at this  https://v.example/abc\n", clip)
        }
    }

    private fun View.tagged(): List<View> =
        listOfNotNull(takeIf { tag == "dtc:settings-entry" }) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).tagged() } } ?: emptyList())

    @Test
    fun settingsScreenGetsOneRowThatOpensTheModule() {
        feed()
        val screen = host.start(DouYinSettingNewVersionActivity::class.java).get()
        host.idle(5_000)
        val content = screen.findViewById<ViewGroup>(android.R.id.content)!!
        val row = content.tagged().single() as ViewGroup
        // In the scrolling list, beside the host's own three rows.
        assertEquals(4, (row.parent as ViewGroup).childCount)
        assertSame(CommonItemView::class.java, row.getChildAt(0).javaClass)
        assertNull(shadowOf(screen).nextStartedActivity)
        assertTrue(row.getChildAt(0).performClick())
        assertEquals("io.github.jalvator.dtc.SettingsActivity", shadowOf(screen).nextStartedActivity.component!!.className)
        assertFalse(host.logged("settings entry failed"))
    }
}
