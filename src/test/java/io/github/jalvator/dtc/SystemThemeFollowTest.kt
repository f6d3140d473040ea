package io.github.jalvator.dtc

import android.app.UiModeManager
import android.content.Context
import androidx.appcompat.app.AppCompatDelegate
import com.ss.android.ugc.aweme.main.MainActivity
import com.ss.android.ugc.aweme.theme.ThemeSetting
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowHostInstrumentation::class])
class SystemThemeFollowTest {
    @get:Rule val host = HostHarness()

    private fun start(follow: Boolean, preference: Int = ThemeSetting.FOLLOW_SYSTEM): ActivityController<MainActivity> {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_UNSPECIFIED)
        host.app.getSharedPreferences(ThemeSetting.PREFERENCES, Context.MODE_PRIVATE).edit()
            .putInt(ThemeSetting.KEY, preference).commit()
        host.settings(FeatureOptions.FOLLOW_SYSTEM_THEME to follow)
        host.load()
        return host.start(MainActivity::class.java)
    }

    private fun systemNight(dark: Boolean) {
        host.app.getSystemService(UiModeManager::class.java)!!.nightMode =
            if (dark) UiModeManager.MODE_NIGHT_YES else UiModeManager.MODE_NIGHT_NO
    }

    /** Runs the main looper on while the service watch samples off the main thread. */
    private fun until(limitMs: Long = 5_000, done: () -> Boolean): Boolean {
        var waited = 0L
        while (!done() && waited < limitMs) {
            Thread.sleep(5)
            host.idle(50)
            waited += 50
        }
        return done()
    }

    @Test
    fun systemNightChangeSetsHostModeAndRebuilds() {
        val feed = start(follow = true)
        val first = feed.get()
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
        systemNight(true)
        assertTrue(until { AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES && feed.get() !== first })
        println(host.logs.joinToString("\n"))
    }
}
