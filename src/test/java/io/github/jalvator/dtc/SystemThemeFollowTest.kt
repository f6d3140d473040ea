/*
 * Robolectric tests of the module following the system's night mode inside the host app, run
 * through HostHarness with the two host shadows so MainActivity's callbacks pass the hooks and
 * host resource names resolve. Each test loads settings, the host's stored theme choice and the
 * module, starts MainActivity, changes UiModeManager's night mode or the host preference, then
 * polls with until for a new activity from the controller or a line in the harness log. The checks
 * cover the switch-off case, tab and chat restoration, the held first frame and playback, the new
 * colours and the Mira resources wrapper.
 */
package io.github.jalvator.dtc

import android.app.Activity
import android.app.UiModeManager
import android.content.res.Configuration
import android.graphics.drawable.GradientDrawable
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.ss.android.ugc.aweme.ability.BottomTabAbility
import com.ss.android.ugc.aweme.ability.EzHomePage
import com.ss.android.ugc.aweme.feed.event.VideoEvent
import com.ss.android.ugc.aweme.im.business.chat.root.RipsChatRoomFragment
import com.ss.android.ugc.aweme.im.sdk.module.session.rips.MessagesFragment3
import com.ss.android.ugc.aweme.im.widget.CustomRecyclerView
import com.ss.android.ugc.aweme.im.widget.IMLightTextView
import com.ss.android.ugc.aweme.im.zoom.IMViewZoomProxyActivityWrapper
import com.ss.android.ugc.aweme.im.zoom.ZoomUtils
import android.content.Context
import androidx.appcompat.app.AppCompatDelegate
import com.ss.android.ugc.aweme.main.MainActivity
import com.ss.android.ugc.aweme.mira.MiraResourcesWrapper
import com.ss.android.ugc.aweme.theme.ThemeSetting
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowHostInstrumentation::class, ShadowHostResources::class])
class SystemThemeFollowTest {
    @get:Rule val host = HostHarness()

    /**
     * load must run before host.start so the switch and the host preference are in place when
     * MainActivity is created.
     */
    private fun start(follow: Boolean, preference: Int = ThemeSetting.FOLLOW_SYSTEM): ActivityController<MainActivity> {
        load(follow, preference)
        return host.start(MainActivity::class.java)
    }

    private fun load(follow: Boolean, preference: Int = ThemeSetting.FOLLOW_SYSTEM) {
        // The default night mode is static in AppCompatDelegate, so it is reset to keep one test's
        // mode out of the next.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_UNSPECIFIED)
        // commit writes at once, unlike apply, so the value is stored before the module is loaded.
        host.app.getSharedPreferences(ThemeSetting.PREFERENCES, Context.MODE_PRIVATE).edit()
            .putInt(ThemeSetting.KEY, preference).commit()
        host.settings(FeatureOptions.FOLLOW_SYSTEM_THEME to follow)
        host.load()
    }

    private fun systemNight(dark: Boolean) {
        host.app.getSystemService(UiModeManager::class.java)!!.nightMode =
            if (dark) UiModeManager.MODE_NIGHT_YES else UiModeManager.MODE_NIGHT_NO
    }

    /** Runs the main looper on, 50 ms a step, while the service watch samples off the main thread; gives up after [limitMs] of real time. */
    private fun until(limitMs: Long = 5_000, done: () -> Boolean): Boolean {
        val end = System.nanoTime() + limitMs * 1_000_000
        while (!done() && System.nanoTime() < end) {
            Thread.sleep(5)
            host.idle(50)
        }
        // done is asked once more after the loop, so a condition met on the last step still counts
        // as true.
        return done()
    }

    @Test
    fun systemNightChangeSetsHostModeAndRebuilds() {
        val feed = start(follow = true)
        // The controller's get() returns a new activity after a rebuild, so identity against first
        // is the rebuild signal.
        val first = feed.get()
        // With the preference on follow-system and the system in day mode, starting already set
        // the default to MODE_NIGHT_NO although load left it unspecified.
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
        systemNight(true)
        assertTrue(until { AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES && feed.get() !== first })
    }

    @Test
    fun switchOffLeavesTheHostAsItIs() {
        val feed = start(follow = false)
        val first = feed.get()
        systemNight(true)
        // The condition is never met, so this always waits the full 500 ms, giving the watch time
        // to react if it would; the result is ignored.
        until(500) { false }
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
        assertSame(first, feed.get())
    }

    @Test
    fun hostPreferenceTurnedToFollowSystemRebuilds() {
        val feed = start(follow = true, preference = ThemeSetting.LIGHT)
        val first = feed.get()
        ThemeSetting.set(host.app, ThemeSetting.FOLLOW_SYSTEM)
        assertTrue(until { feed.get() !== first })
        assertTrue(host.logged("update source=preference mode=1 epoch=1 rebuild=true"))
    }

    @Test
    fun heldFrameIsReleasedAtTheGateLimitWhenTheTabCannotBeRestored() {
        val feed = start(follow = true)
        val first = feed.get()
        // A tab that has no label in the bar, so the rebuilt page cannot be switched back to it.
        EzHomePage.bottomTabAbility!!.select("homepage_live")
        systemNight(true)
        assertTrue(until { feed.get() !== first })
        // The rebuilt window is marked shown so held frames are tried again; the frame is then let
        // go by the gate limit, logged as TIMED_OUT.
        shown(feed.get())
        assertTrue(until { host.logged("first frame released epoch=1 outcome=TIMED_OUT") })
        assertTrue(until { host.logged("page state restoration timed out epoch=1") })
    }

    @Test
    fun rebuiltMainPageComesBackOnItsTabWithTheOpenChat() {
        val feed = start(follow = true)
        val first = feed.get()
        // The state set up here, the messages tab, an open chat, a draft and a list scrolled to
        // item 10, is what the rebuilt page must bring back.
        tab(first, "消息").performClick()
        val messages = first.supportFragmentManager.findFragmentByTag(BottomTabAbility.NOTIFICATION) as MessagesFragment3
        messages.openChat("conversation-1")
        chatInput(first).setText("draft text")
        chatList(first).scrollToPositionWithOffset(10, 0)
        host.idle(100)
        systemNight(true)
        assertTrue(until { feed.get() !== first && host.logged("main page state restored epoch=1") })
        val rebuilt = feed.get()
        // idle gives the rebuilt page time to apply the restored state to its views before the
        // checks.
        host.idle(200)
        assertEquals(BottomTabAbility.NOTIFICATION, EzHomePage.bottomTabAbility!!.currentShowTab())
        assertEquals("draft text", chatInput(rebuilt).text.toString())
        assertEquals(10, chatList(rebuilt).findFirstVisibleItemPosition())
    }

    @Test
    fun rebuiltPageDrawsAndPlaysOnceTheProfileTabIsBack() {
        val feed = start(follow = true)
        val first = feed.get()
        tab(first, "我").performClick()
        systemNight(true)
        assertTrue(until { feed.get() !== first })
        val rebuilt = feed.get()
        // The rebuilt page opens on the home tab and resumes its feed at once: its frames and its
        // playback are held until the profile tab is back.
        assertFalse(rebuilt.engine.playing)
        assertTrue(host.logged("home playback held epoch=1"))
        val decor = shown(rebuilt)
        // dispatchOnPreDraw returns true when a listener cancels the draw, so true here means the
        // frame is still held and false after the release means it goes through.
        assertTrue(decor.viewTreeObserver.dispatchOnPreDraw())
        assertTrue(until { host.logged("first frame released epoch=1 outcome=READY") })
        assertEquals("homepage_profile", EzHomePage.bottomTabAbility!!.currentShowTab())
        assertFalse(decor.viewTreeObserver.dispatchOnPreDraw())
        assertTrue(until { host.logged("main page state restored epoch=1") })
        // A RESUME VideoEvent passed to panel.LLLIIL now starts the engine that stayed stopped
        // while playback was held above.
        rebuilt.panel.LLLIIL(VideoEvent(VideoEvent.RESUME))
        assertTrue(rebuilt.engine.playing)
    }

    @Test
    fun messagePageAndZoomScreenTakeTheNewModesColours() {
        val feed = start(follow = true)
        tab(feed.get(), "消息").performClick()
        val zoom = IMViewZoomProxyActivityWrapper(feed.get(), ZoomUtils.ZoomScene.MessageTab)
        // The day colour is checked before the change so the later check proves the same wrapper
        // followed the new mode.
        assertEquals(0xFF161823.toInt(), zoom.resources.getColor(R.color.message_primary, zoom.theme))
        systemNight(true)
        assertTrue(until { host.logged("main page state restored epoch=1") })
        val page = messages(feed.get().also { shown(it) })
        // Polled with until, since the title colour may be applied after the restoration line is
        // logged.
        assertTrue(until { (page.findViewById<TextView>(R.id.tv_title)!!).currentTextColor == -419430401 })
        // The preview and the light text view are found by fixed child positions 2 and 3 of the
        // page, so a change of layout order breaks these checks.
        val preview = page.getChildAt(2) as TextView
        assertEquals(1946157055, preview.currentTextColor)
        // single requires exactly one foreground span over the first six characters.
        assertEquals(-2130706433, (preview.text as Spanned).getSpans(0, 6, ForegroundColorSpan::class.java).single().foregroundColor)
        assertEquals(1946157055, (page.getChildAt(3) as IMLightTextView).getTextPaint().color)
        val icon = page.findViewById<ImageView>(R.id.bpr)!!.drawable as GradientDrawable
        assertEquals(0xE6FFFFFF.toInt(), icon.color!!.defaultColor)
        assertEquals(Configuration.UI_MODE_NIGHT_YES, zoom.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK)
        assertEquals(0xFFFFFFFF.toInt(), zoom.resources.getColor(R.color.message_primary, zoom.theme))
    }

    @Test
    fun miraResourcesAnswerTheFollowedModeAndFeedTheFallback() {
        // No activity resumed, so no service sample outranks the Mira fallback.
        load(follow = true)
        // A copy of the app's configuration with its night bits rewritten to yes serves as a dark
        // system configuration.
        val dark = Configuration(host.app.resources.configuration).apply {
            uiMode = SystemThemeModes.rewrite(uiMode, Configuration.UI_MODE_NIGHT_YES)
        }
        val mira = MiraResourcesWrapper(host.app.createConfigurationContext(dark).resources)
        // Although the wrapped resources were built dark, the wrapper reports day, the mode
        // followed at this point.
        assertEquals(Configuration.UI_MODE_NIGHT_NO, mira.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK)
        // Passing the dark configuration through the wrapper's updateConfiguration feeds the
        // fallback, and it moves the default night mode to yes.
        mira.updateConfiguration(dark, mira.displayMetrics)
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
    }

    private fun messages(activity: FragmentActivity): ViewGroup {
        return activity.supportFragmentManager.findFragmentByTag(BottomTabAbility.NOTIFICATION)!!.requireView() as ViewGroup
    }

    /** The window manager's part: the activity's window is shown, so a cancelled frame is tried again. */
    private fun shown(activity: Activity): View = activity.window.decorView.also {
        // dispatchAppVisibility is not in the public SDK, so ViewRootImpl's method is found and
        // called by reflection.
        it.viewRootImpl.javaClass.getMethod("dispatchAppVisibility", Boolean::class.javaPrimitiveType).invoke(it.viewRootImpl, true)
    }

    private fun tab(activity: Activity, label: String): View =
        activity.window.decorView.findViewWithText(label).parent as View

    /**
     * single fails unless exactly one child fragment is a RipsChatRoomFragment, so only one chat
     * may be open.
     */
    private fun chat(activity: FragmentActivity) =
        (activity.supportFragmentManager.findFragmentByTag(BottomTabAbility.NOTIFICATION) as MessagesFragment3)
            .childFragmentManager.fragments.single { it is RipsChatRoomFragment }.requireView()

    private fun chatInput(activity: FragmentActivity) = chat(activity).findViewById<EditText>(R.id.msg_et)!!

    private fun chatList(activity: FragmentActivity) = ((chat(activity) as ViewGroup).getChildAt(0) as CustomRecyclerView).layoutManager as LinearLayoutManager

    private fun View.findViewWithText(text: String): TextView {
        val found = ArrayList<View>()
        // FIND_VIEWS_WITH_TEXT matches text that contains the label, ignoring case, and single
        // then needs exactly one such view in the window.
        findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
        return found.single() as TextView
    }
}
