/*
 * Checks how HookEntry starts in the host process, using HostHarness in place of the Xposed
 * framework. The tests cover which package and process may load it, where its settings come from,
 * when a launch-intent snapshot is taken, and that one job missing from the scan leaves the others
 * installed. The rule starts each test as a fresh host process. Inside a test, host.reset() begins
 * a later process while keeping the preference files. Assertions read the captured log lines and
 * the feed's view state: the fullscreen flag, title bar alpha and like count.
 */
package io.github.jalvator.dtc

import android.content.Context
import android.content.Intent
import android.view.MotionEvent
import android.view.View
import com.ss.android.ugc.aweme.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowHostInstrumentation::class])
class HookEntryTest {
    @get:Rule val host = HostHarness()

    /**
     * Kotlin's infix and binds tighter than !=, so the flag is masked first and then compared with
     * 0. The tests read true as the sign that HIDE_STATUS_BAR was applied.
     */
    private fun fullscreen(feed: MainActivity) = feed.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN != 0

    @Test
    fun loadsOnlyInTheHostMainProcessAndOnlyOnce() {
        // Both a foreign package and a host process with the ":push" suffix must return before
        // logging anything, so the captured log stays empty.
        HookEntry().handleLoadPackage(host.param(packageName = "com.example.other"))
        HookEntry().handleLoadPackage(host.param(processName = HookEntry.HOST_PACKAGE + ":push"))
        assertEquals(emptyList<String>(), host.logs)
        // load() takes the claim in this process, so the next HookEntry instance finds it taken
        // and only logs that it is already loaded.
        host.load()
        HookEntry().handleLoadPackage(host.param())
        // The filter drops the other lines that load() logs, such as job confirmations, leaving
        // just the two entry messages in order.
        assertEquals(listOf("DTC loaded", "DTC entry already loaded"), host.logs.filter { it.startsWith("DTC entry") || it == "DTC loaded" })
    }

    @Test
    fun settingsComeFromTheProviderElseTheHostCacheElseStayOff() {
        // launch() stores the setting, loads the module and resumes the feed, so the first process
        // reads straight from the provider.
        assertTrue(fullscreen(host.launch(MainActivity::class.java, FeatureOptions.HIDE_STATUS_BAR to true).get()))
        assertTrue(host.logged("DTC settings loaded source=provider"))
        // A new host process whose provider call fails: the copy the last one cached answers.
        host.reset()
        // Stores an Int under FeatureOptions.TOP_ALPHA in the provider's own preference file
        // before the new process loads.
        host.app.getSharedPreferences(Settings.PREFS, Context.MODE_PRIVATE).edit().putInt(FeatureOptions.TOP_ALPHA, 0).commit()
        host.load()
        // The cached copy from the first process still has HIDE_STATUS_BAR on, so the feed goes
        // fullscreen again without the provider.
        assertTrue(fullscreen(host.start(MainActivity::class.java).get()))
        assertTrue(host.logged("DTC settings loaded source=host-cache"))
        // With neither, every switch stays off: a double tap only likes, as without the module.
        host.reset()
        // Empties the host-side cache file named here, so the next process has neither source.
        host.app.getSharedPreferences("dtc-host-hook-settings-v1", Context.MODE_PRIVATE).edit().clear().commit()
        host.load()
        val feed = host.start(MainActivity::class.java).get()
        // With every switch off, the double tap reaches only the host's own handling. After 1000
        // ms the video has one like, the title bar is fully opaque and the status bar shows.
        feed.panel.onDoubleTap(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
        host.idle(1000)
        assertEquals(1, feed.panel.current!!.likes)
        assertEquals(1f, feed.titleBar.alpha)
        assertFalse(fullscreen(feed))
        assertTrue(host.logged("DTC settings disabled for this process"))
    }

    @Test
    fun anIntentSnapshotCountsOnlyWhenItEqualsTheProvidersAnswer() {
        // The feed resumes on the default settings. The write that follows changes the provider's
        // answer after the host has already applied its copy.
        val feed = host.launch(MainActivity::class.java)
        Settings.write(host.app, FeatureOptions.HIDE_STATUS_BAR, true)
        // sent is the provider's current snapshot, with the revision that the write produced.
        val sent = Settings.snapshot(host.app)
        // The snapshot is packed into EXTRA_SYNC_SETTINGS between pause and resume, so the hooked
        // onResume finds it on the activity's intent.
        fun resumeWith(snapshot: SettingsSnapshot) {
            feed.pause()
            feed.get().intent = Intent().putExtra(Settings.EXTRA_SYNC_SETTINGS, Settings.pack(snapshot))
            feed.resume()
        }
        // This snapshot differs in a single field, so it is not equal to the provider's answer: it
        // is rejected and the status bar stays visible.
        resumeWith(sent.copy(features = sent.features.copy(hideNavigationBar = true)))
        assertTrue(host.logged("DTC settings launch snapshot rejected"))
        assertFalse(fullscreen(feed.get()))
        // The unchanged snapshot matches and is applied. The extra is then removed, so a later
        // resume does not apply it a second time.
        resumeWith(sent)
        assertTrue(host.logged("DTC settings loaded source=verified-launch"))
        assertTrue(fullscreen(feed.get()))
        assertFalse(feed.get().intent.hasExtra(Settings.EXTRA_SYNC_SETTINGS))
    }

    @Test
    fun aJobTheScanMissesLogsUnavailableAndTheRestInstalls() {
        // Default settings, loaded from an APK copy without VideoEngine, so the scan finds none of
        // that class's methods.
        host.settings()
        host.load(host.param(apk = host.apkWithout("com.ss.android.ugc.aweme.feed.player.VideoEngine")))
        val feed = host.start(MainActivity::class.java).get()
        // Only the playback job reports itself unavailable; the like job is still confirmed and
        // installed.
        assertTrue(host.logged("DTC playback unavailable"))
        assertTrue(host.logged("DTC confirm 点赞: LikeClickListener#onClick"))
        feed.panel.onDoubleTap(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
        host.idle()
        // On the default settings, the double tap still drops the title bar alpha to 0, which
        // shows that the remaining jobs run.
        assertEquals(0f, feed.titleBar.alpha)
    }
}
