/*
 * Drives the module's Compose SettingsActivity under Robolectric. Each page's switches, sliders,
 * text field and menu choices must save through Settings, and every successful save raises the
 * revision by one. After a failed save, the control goes back to the stored value. Rule order 0
 * clears the static snapshot before the compose rule, order 1, launches the activity. awaitSaved
 * waits for activity.busy to fall and then for Compose to idle. breakStorage makes later commits
 * fail. The last test covers the delivery status the provider reports and the buttons that open
 * the host.
 */
package io.github.jalvator.dtc

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Process
import android.text.format.DateFormat
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBinder
import java.io.File

// Forgets the snapshot that Settings keeps across tests of one sandbox.
internal fun forgetSettings() = Settings::class.java.getDeclaredField("confirmed").run {
    isAccessible = true
    set(null, null)
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h860dp")
class SettingsActivityTest {
    @get:Rule(order = 0)
    val fresh = object : ExternalResource() {
        override fun before() = forgetSettings()
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<SettingsActivity>()

    private val activity get() = compose.activity
    private fun text(id: Int, vararg args: Any) = activity.getString(id, *args)
    private fun stored() = Settings.snapshot(activity)
    /**
     * The switch of a row is the toggleable node whose parent carries the row's title.
     */
    private fun switchOf(title: Int) = compose.onNode(isToggleable() and hasParent(hasText(text(title))))
    /**
     * Scrolls first, since a row may lie below the visible part of the 400 by 860 dp window.
     */
    private fun click(label: String) = compose.onNodeWithText(label).performScrollTo().performClick()
    private fun awaitSaved() {
        // Fails if busy stays set for more than 5 seconds.
        compose.waitUntil(5_000) { !activity.busy.value }
        compose.waitForIdle()
    }

    // Every later commit to the preference file fails.
    private fun breakStorage() = File(activity.dataDir, "shared_prefs").run {
        // shared_prefs turns into a plain empty file, so no preference file can be written beneath
        // it.
        deleteRecursively()
        writeText("")
    }

    @Test
    fun mainPageShowsTheCatalogAndSavesRows() {
        // Every section title and every entry title in FeatureCatalog must appear on the main
        // page.
        FeatureCatalog.SECTIONS.forEach { (title, entries) ->
            compose.onNodeWithText(text(title)).assertExists()
            entries.forEach { compose.onNodeWithText(text(it.title)).assertExists() }
        }
        val row = switchOf(R.string.feature_keep_feed_on_return).performScrollTo().assertIsOff()
        // Settings.write waits on the lock, so the save stays in progress.
        synchronized(Settings) {
            row.performClick()
            // While the save is blocked, the tapped row and other switches alike stay disabled.
            row.assertIsNotEnabled()
            switchOf(R.string.feature_keep_unavailable).assertIsNotEnabled()
        }
        awaitSaved()
        // The first successful save sets the revision to 1.
        assertEquals(1L, stored().revision)
        assertTrue(stored().features.keepFeedOnReturn)
        row.assertIsOn().assertIsEnabled()

        breakStorage()
        row.performClick()
        awaitSaved()
        // After the failed commit the error text shows, the switch goes back to On, and the
        // revision stays at 1.
        compose.onNodeWithText(text(R.string.save_failed)).assertExists()
        row.assertIsOn()
        assertEquals(1L, stored().revision)
    }

    @Test
    fun pictureSizePageOpensFromItsRowAndSaves() {
        click(text(R.string.feature_picture_size))
        val switches = listOf(
            R.string.switch_top to Settings.TOP,
            R.string.switch_bottom to Settings.BOTTOM,
            R.string.switch_overflow_x to Settings.OVERFLOW_X,
            R.string.switch_image_overflow_x to Settings.IMAGE_OVERFLOW_X,
            R.string.switch_overflow_y to Settings.OVERFLOW_Y,
        )
        // All five picture-size switches start on. Turning each off saves once, so the revision
        // ends at 5.
        switches.forEach { (title, key) ->
            switchOf(title).performScrollTo().assertIsOn().performClick()
            awaitSaved()
            assertFalse(Settings.read(activity, key))
            switchOf(title).assertIsOff()
        }
        assertEquals(5L, stored().revision)
    }

    @Test
    fun opacitySlidersSaveWhenTheDragEndsWhileOpacityIsOn() {
        click(text(R.string.feature_opacity_enable))
        val sliders = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo))
        sliders.assertCountEquals(3)
        (0..2).forEach { sliders[it].assertIsNotEnabled() }
        switchOf(R.string.feature_opacity_enable).performClick()
        awaitSaved()
        (0..2).forEach { sliders[it].assertIsEnabled() }
        // SetProgress on the middle slider saves 40 to opacityRight only; the revision is 2, one
        // save for the switch and one for the slider.
        sliders[1].performSemanticsAction(SemanticsActions.SetProgress) { it(40f) }
        awaitSaved()
        assertEquals(40, stored().features.opacityRight)
        assertEquals(listOf(100, 100), listOf(stored().features.opacityTop, stored().features.opacityBottom))
        assertEquals(2L, stored().revision)

        breakStorage()
        sliders[1].performSemanticsAction(SemanticsActions.SetProgress) { it(70f) }
        awaitSaved()
        // After the failed save the slider shows 40 again, within its range of 1 to 100.
        sliders[1].assert(SemanticsMatcher.expectValue(SemanticsProperties.ProgressBarRangeInfo, ProgressBarRangeInfo(40f, 1f..100f)))
    }

    @Test
    fun longVideoMinutesSaveOnlyAValidChangedValue() {
        click(text(R.string.feature_long_video_title))
        switchOf(R.string.feature_long_video_title).performClick()
        awaitSaved()
        assertTrue(stored().features.longVideoEnabled)
        val field = compose.onNode(hasSetTextAction())
        val save = compose.onNodeWithText(text(R.string.feature_long_video_save))
        // 0 shows the invalid message and 601 keeps Save disabled, so both lie outside the
        // accepted range.
        field.performTextReplacement("0")
        compose.onNodeWithText(text(R.string.feature_long_video_invalid)).assertExists()
        save.assertIsNotEnabled()
        field.performTextReplacement("601")
        save.assertIsNotEnabled()
        field.performTextReplacement("12a34")
        // Typing "12a34" leaves "123" in the field, a value that Save accepts.
        field.assert(hasText("123"))
        save.performScrollTo().performClick()
        awaitSaved()
        assertEquals(123, stored().features.longVideoMinutes)
        // Once the value is stored, Save stays disabled until the field differs from it.
        save.assertIsNotEnabled()

        breakStorage()
        field.performTextReplacement("45")
        save.performClick()
        awaitSaved()
        // The failed save puts the field back to the stored 123.
        field.assert(hasText("123"))
    }

    @Test
    fun menuPagesSaveTheirDraftAsASet() {
        listOf(
            Triple(R.string.feature_hide_top, FeatureOptions.HIDE_TOP, FeatureOptions.TOP_ITEMS) to MenuRules.TOP_IDS,
            Triple(R.string.feature_hide_bottom, FeatureOptions.HIDE_BOTTOM, FeatureOptions.BOTTOM_ITEMS) to MenuRules.BOTTOM_IDS,
        ).forEach { (page, ids) ->
            val (title, enableKey, itemsKey) = page
            click(text(title))
            switchOf(title).performClick()
            awaitSaved()
            assertEquals(true, stored().raw(enableKey))
            val choices = ids.take(2).map { id ->
                compose.onNode(isToggleable() and hasParent(hasText(text(SettingsActivity.MENU_LABELS.getValue(id)))))
            }
            choices.forEach { it.performScrollTo().performClick().assertIsOn() }
            choices[0].performClick().assertIsOff()
            // Tapping choices only changes the draft, so the stored set stays empty until Save is
            // pressed.
            assertEquals(emptySet<String>(), stored().raw(itemsKey))
            // While another save runs, Save is not tappable, so the draft stays.
            activity.busy.value = true
            compose.onNodeWithText(text(R.string.feature_btn_save)).assertIsNotEnabled()
            activity.busy.value = false
            click(text(R.string.feature_btn_save))
            awaitSaved()
            // Only the second tab is left in the draft, so that is the set stored. Each page saves
            // twice, which gives revision 4 after both pages.
            assertEquals(setOf(ids.elementAt(1)), stored().raw(itemsKey))
            click(text(R.string.ui_back))
        }
        assertEquals(4L, stored().revision)

        click(text(R.string.feature_hide_top))
        breakStorage()
        // Each tab is shown by its name.
        val choice = compose.onNode(isToggleable() and hasParent(hasText("Short dramas")))
        choice.performScrollTo().performClick().assertIsOn()
        click(text(R.string.feature_btn_save))
        awaitSaved()
        // After the failed save the draft falls back to the stored set, so the chosen tab shows
        // off again.
        choice.assertIsOff()
    }

    @Test
    fun licensePageShowsTheSixAssetFiles() {
        click(text(R.string.feature_license))
        // The license text loads off the main thread, so the test waits until it is set.
        compose.waitUntil(5_000) { activity.licenseText.value != null }
        // The expected text is the six asset files in this order, separated by blank lines.
        val expected = listOf("COUI-NOTICE", "COUI-LICENSE", "NukeApp-OSS-NOTICE", "NukeApp-OSS-LICENSE", "DouyinScape-NOTICE", "DouyinScape-LICENSE")
            .joinToString("\n\n") { File("src/main/assets/third-party/$it.txt").readText() }
        compose.onNodeWithText(expected).assertExists()
        activity.onBackPressedDispatcher.onBackPressed()
        compose.onNodeWithText(text(R.string.feature_license)).assertExists()
    }

    @Test
    fun statusShowsTheDeliveryAndItsButtonsOpenTheHost() {
        compose.onNodeWithText(text(R.string.ui_delivery_none)).assertExists()
        // The host fetches the settings, then the user comes back to the settings app.
        val packages = shadowOf(activity.packageManager)
        // Maps a made-up uid to the host package and makes it the caller, so the provider counts
        // this call as the host's fetch.
        packages.setPackagesForUid(10_123, Settings.HOST_PACKAGE)
        ShadowBinder.setCallingUid(10_123)
        activity.contentResolver.call(Settings.URI, Settings.SNAPSHOT_METHOD, null, null)
        ShadowBinder.reset()
        // Passing through STARTED back to RESUMED makes the activity read the delivery status
        // again.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        compose.waitUntil(5_000) { activity.delivery.value.first == 0L }
        val (_, time, pid) = activity.delivery.value
        assertEquals(Process.myPid(), pid)
        // The status text shows the delivery's first value, 0, the time in the device's time
        // format, and the pid.
        compose.onNodeWithText(text(R.string.ui_delivery, 0L, DateFormat.getTimeFormat(activity).format(time), pid)).assertExists()

        val launcher = ComponentName(Settings.HOST_PACKAGE, "${Settings.HOST_PACKAGE}.Main")
        packages.addActivityIfNotPresent(launcher)
        // Gives the host a launcher activity, so Open host has a component to resolve.
        packages.addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        click(text(R.string.ui_open_host))
        val launch = shadowOf(activity).nextStartedActivity
        assertEquals(launcher, launch.component)
        // The launch carries a settings bundle that Settings.Host accepts as matching.
        assertTrue(Settings.Host().acceptIntentSnapshot(activity, launch.getBundleExtra(Settings.EXTRA_SYNC_SETTINGS)!!))
        click(text(R.string.ui_host_info))
        val info = shadowOf(activity).nextStartedActivity
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.action)
        // Host info opens the system details page for the host package.
        assertEquals("package:${Settings.HOST_PACKAGE}", info.dataString)

        // The provider refuses the delivery status to this caller: the start text stays.
        ShadowBinder.setCallingUid(10_123)
        // The calling uid is still the host's while the activity is recreated.
        compose.activityRule.scenario.recreate()
        compose.onNodeWithText(text(R.string.ui_delivery_none)).assertExists()
    }
}
