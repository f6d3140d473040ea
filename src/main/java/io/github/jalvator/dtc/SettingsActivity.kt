/*
 * Draws the module's settings as one Compose activity, where the route state picks the page and
 * any unknown route falls back to the main page. Every page reads the shared snapshot and busy
 * states. Every switch, slider and menu save goes through the single save lambda, which refuses a
 * new write while one is still running. Sliders and menu pages keep local drafts: a slider saves
 * its draft when released and a menu page when its save button is tapped, and each resets the
 * draft to the stored value when the save reports failure. onCreate reads the snapshot before
 * setContent, and onResume runs the delivery loader again on every return to the foreground.
 */
package io.github.jalvator.dtc

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.lifecycleScope
import io.github.jalvator.dtc.ui.coui.CouiSwitch
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * The module's settings app: one activity whose pages are drawn with Compose from the content
 * classes of this package. The route names the page on screen; every change goes through save.
 */
class SettingsActivity : ComponentActivity() {
    /** The colours the settings composables draw with. */
    class Palette(
        val background: Color,
        val card: Color,
        val text: Color,
        val secondary: Color,
        val divider: Color,
        val accent: Color,
        val checkedTrack: Color,
        val uncheckedTrack: Color,
    )

    /**
     * Starts as SettingsSnapshot.UNAVAILABLE and is replaced in onCreate before setContent, so the
     * first composition already sees what Settings.snapshot returned. It is handed to saveSettings
     * as a state, not as a value.
     */
    internal val snapshot = mutableStateOf(SettingsSnapshot.UNAVAILABLE)
    /**
     * Goes true the moment save accepts a write. Rows and buttons here pass !busy as their enabled
     * flag, so the switches and the menu save button grey out together while a write runs.
     */
    internal val busy = mutableStateOf(false)
    /**
     * The page on screen: "main", "picture-size", "opacity", "long-video", "top-menu",
     * "bottom-menu" or "license". Any other string draws the main page.
     */
    internal val route = mutableStateOf("main")
    /**
     * Shared by the Scaffold's SnackbarHost on every page and passed to saveSettings, so the same
     * host stays in place whichever page is open.
     */
    internal val snackbar = SnackbarHostState()
    /**
     * Null until loaded. The license page draws an empty string while it is null.
     */
    internal val licenseText = mutableStateOf<String?>(null)
    /**
     * Starts at (-1, 0, -1), and only the first component is read here. A value of 0 or more draws
     * the status chip in the accent colour with white text, so the initial -1 draws it on the
     * divider colour with the normal text colour.
     */
    internal val delivery = mutableStateOf(Triple(-1L, 0L, -1))
    /**
     * The status chip's label. setText writes it directly, and setDelivery hands it as a state to
     * DeliveryStatusAction.
     */
    internal val statusText = mutableStateOf("")

    // One save at a time: rows are disabled while busy, and a save asked for meanwhile fails.
    internal val save: (String, Any, (Boolean) -> Unit) -> Unit = { key, value, onResult ->
        if (busy.value) {
            // A save asked for while another runs is refused at once, and its caller's failure
            // handling runs, for example to reset a draft.
            onResult(false)
        } else {
            // Set synchronously before the coroutine starts, so a second call right after this one
            // already sees busy and is refused instead of starting a parallel write.
            busy.value = true
            // The write runs in lifecycleScope, so it is cancelled if the activity is destroyed.
            // snapshot and busy go in as states rather than their current values.
            lifecycleScope.launch { saveSettings(this@SettingsActivity, onResult, snackbar, key, value, snapshot, busy) }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read before setContent, so no page ever composes with the UNAVAILABLE snapshot after
        // onCreate returns.
        snapshot.value = Settings.snapshot(this)
        // Until the provider answers, the status reads that the host has fetched nothing yet.
        CallbackAction(ActivityStringAction(this, getString(R.string.ui_delivery_none)))()
        setContent {
            val dark = isSystemInDarkTheme()
            // The colour scheme carries only the palette's accent as primary, and the pages colour
            // everything else from Palette. Because isSystemInDarkTheme is read in the
            // composition, a system theme switch recomposes with the other accent.
            MaterialTheme(if (dark) darkColorScheme(primary = DARK.accent) else lightColorScheme(primary = LIGHT.accent)) { SettingsPage() }
        }
    }

    /**
     * Runs on every return to the foreground, including the first one after onCreate. runCatching
     * swallows any failure of the loader, so the page keeps what it showed.
     */
    override fun onResume() {
        super.onResume()
        // The host may have fetched the settings while this activity was in the background.
        lifecycleScope.launch { runCatching { SettingsDeliveryLoader(this@SettingsActivity).load() } }
    }

    /**
     * Each call reads again through LoadLicenseTexts, with no caching here.
     */
    internal fun readLicenseText(): String = LoadLicenseTexts(this).load()

    /**
     * The triple is stored first, and then DeliveryStatusAction runs with the status text state.
     * MainPage reads both states, so a change to either recomposes the status chip.
     */
    internal fun setDelivery(value: Triple<Long, Long, Int>) {
        delivery.value = value
        DeliveryStatusAction(this, statusText)()
    }

    /**
     * Changes only the label. The chip colour still follows the last triple given to setDelivery.
     */
    internal fun setText(text: String) {
        statusText.value = text
    }

    /**
     * Picks LIGHT or DARK on each call from the current system theme. Being composable, its
     * callers recompose when the theme flips.
     */
    @Composable
    private fun palette(): Palette = if (isSystemInDarkTheme()) DARK else LIGHT

    @Composable
    internal fun SettingsPage() {
        val palette = palette()
        // Keyed on the route, so the effect restarts on every page change and loadLicenseText sees
        // the new route. A load still running for the previous page is cancelled.
        LaunchedEffect(route.value) { loadLicenseText(route, licenseText, this@SettingsActivity) }
        // Back is taken over only on a sub-page. On the main page the handler is disabled, so
        // system back closes the activity as usual.
        BackHandler(enabled = route.value != "main", onBack = StringStateAction("main", route))
        // The snackbar host sits in the Scaffold around every page, so it stays in place across
        // route changes.
        Scaffold(
            snackbarHost = { SnackbarHost(snackbar) },
            containerColor = palette.background,
            contentColor = palette.text,
        ) { padding ->
            key(route.value) {
                // Wrapped in key(route), so each page gets fresh remembered state. The scroll
                // position starts at the top, and slider and menu drafts are rebuilt from the
                // stored values whenever a page is reopened.
                Column(
                    Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState())
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                ) {
                    // The two menu pages differ only in the items key they pass to MenuPage. They
                    // and the license page share SubPage for the way back.
                    when (route.value) {
                        "picture-size" -> PictureSizePage(palette)
                        "opacity" -> OpacityPage(palette)
                        "long-video" -> LongVideoPage(palette)
                        "top-menu" -> SubPage(palette) { MenuPage(FeatureOptions.TOP_ITEMS, snapshot.value, busy.value, palette, save) }
                        "bottom-menu" -> SubPage(palette) { MenuPage(FeatureOptions.BOTTOM_ITEMS, snapshot.value, busy.value, palette, save) }
                        "license" -> SubPage(palette) { Card(palette) { Text(licenseText.value ?: "", Modifier.padding(16.dp), palette.text, 12.sp) } }
                        else -> MainPage(palette)
                    }
                }
            }
        }
    }

    @Composable
    private fun MainPage(palette: Palette) {
        Title()
        // The first card holds the rows that open sub-pages: picture size, the ENTRIES pages, then
        // the top and bottom home menu pages, with a divider after each group.
        Card(palette) {
            PictureSizeRowContent(this@SettingsActivity, palette, route)(this)
            DividerLine(palette)
            SettingsPageEntries(ENTRIES, this@SettingsActivity, palette, route)(this)
            DividerLine(palette)
            NavigationRow(R.string.feature_hide_top, getString(R.string.feature_hide_top_description), palette, OpenTopMenuAction(route))
            DividerLine(palette)
            NavigationRow(R.string.feature_hide_bottom, getString(R.string.feature_hide_bottom_description), palette, OpenBottomMenuAction(route))
        }
        // Maps every feature key of every catalog section to its value through
        // SettingsValueCallback, once per recomposition. If two sections list the same key,
        // associate keeps the later one. Only the fallback branch below reads this map.
        val values = FeatureCatalog.SECTIONS.flatMap { it.second }.associate { it.key to SettingsValueCallback(this)(it.key) }
        // Sections with their own content are picked by title resource. Any other section draws
        // its entries generically from the values map.
        FeatureCatalog.SECTIONS.forEach { (title, entries) ->
            Group(getString(title), palette) {
                when (title) {
                    R.string.feature_section_video -> SettingsPageFeedContent(this@SettingsActivity, palette, save, snapshot, busy)(this)
                    R.string.feature_playback_behavior -> SettingCardPlaybackContent(this@SettingsActivity, palette, save, snapshot, busy)(this)
                    // The tap behavior group holds two blocks in one card, split by a divider: the
                    // SettingsCards rows, then the status and navigation bar switches.
                    R.string.feature_tap_behavior -> {
                        SettingsCards(this@SettingsActivity, palette, save, snapshot, busy)(this)
                        DividerLine(palette)
                        SystemBarsContent(this@SettingsActivity, palette, save, snapshot, busy)(this)
                    }
                    R.string.feature_section_chat -> FeatureRowsContent(this@SettingsActivity, palette, save, snapshot, busy)(this)
                    R.string.feature_system_theme -> SettingsPageCardContent(this@SettingsActivity, palette, save, snapshot, busy)(this)
                    else -> SettingsEntryContent(entries, this@SettingsActivity, palette, values, save, busy)
                }
            }
        }
        // The status chip, followed by a row of two text buttons built from OpenHostAction and
        // HostInfoAction.
        Group(getString(R.string.ui_status), palette) {
            Box(Modifier.padding(16.dp)) {
                ChipLabel(statusText.value, if (delivery.value.first >= 0) palette.accent else palette.divider, if (delivery.value.first >= 0) Color.White else palette.text)
            }
            Row(Modifier.padding(horizontal = 8.dp)) {
                TextButton(onClick = OpenHostAction(this@SettingsActivity)) { OpenHostLabel(this@SettingsActivity)(this) }
                TextButton(onClick = HostInfoAction(this@SettingsActivity), content = hostInfoButtonContent(this@SettingsActivity))
            }
        }
        // The license page is reached only from here. Its text arrives through the route effect in
        // SettingsPage.
        Action(getString(R.string.feature_license), palette, onClick = OpenLicenseAction(route))
    }

    // A page under the main one: a way back, then its cards.
    @Composable
    private fun SubPage(palette: Palette, content: @Composable ColumnScope.() -> Unit) {
        // The on-screen way back, matching the BackHandler that SettingsPage enables on every
        // sub-page.
        Action(getString(R.string.ui_back), palette, onClick = BackToMainAction(route))
        Column(content = content)
    }

    @Composable
    private fun PictureSizePage(palette: Palette) = SubPage(palette) {
        // A titled group of picture size content, then a second, untitled card. Both read the same
        // snapshot and busy states as the main page.
        Group(getString(R.string.feature_picture_size), palette) {
            SettingCardSpaceContent(this@SettingsActivity, palette, save, snapshot, busy)(this)
        }
        Card(palette) { SettingsCardContent(this@SettingsActivity, palette, save, snapshot, busy).run { invoke() } }
    }

    @Composable
    private fun OpacityPage(palette: Palette) = SubPage(palette) {
        Group(getString(R.string.feature_opacity_enable), palette) {
            SettingsPageColumnContent(this@SettingsActivity, palette, save, snapshot, busy)
        }
        Card(palette) { OpacitySettingsContent(this@SettingsActivity, palette, save, snapshot, busy).run { invoke() } }
    }

    @Composable
    private fun LongVideoPage(palette: Palette) = SubPage(palette) {
        // Read once per recomposition. A save that replaces snapshot recomposes the page, so the
        // switch and the minutes input both pick up the new values.
        val features = snapshot.value.features
        Group(getString(R.string.feature_long_video_title), palette) {
            // The long video switch saves at once under FeatureOptions.LONG_VIDEO, like every
            // other SettingRow.
            SettingRow(FeatureOptions.LONG_VIDEO, R.string.feature_long_video_title, R.string.feature_long_video_notice_description, features.longVideoEnabled, !busy.value, palette, save)
        }
        Card(palette) {
            Column(Modifier.padding(start = 20.dp, end = 20.dp, top = 16.dp)) {
                SettingsActivityLongVideoContent(this@SettingsActivity)()
                LongVideoMinutesDescription(this@SettingsActivity)()
            }
            LongVideoMinutesInput(features.longVideoMinutes, features.longVideoEnabled, busy.value, this@SettingsActivity, save)(this)
        }
    }

    @Composable
    fun Title() {
        // Takes its colour from palette() directly, since Title is given no palette.
        Text(
            getString(R.string.app_name),
            Modifier.padding(vertical = 16.dp).semantics { TitleSemantics()(this) },
            palette().text,
            fontSize = 26.sp,
            fontWeight = FontWeight.Bold,
        )
    }

    @Composable
    fun Section(title: String, palette: Palette) {
        // The small accent-coloured heading placed above each group's card.
        Text(
            title,
            Modifier.padding(start = 16.dp, top = 18.dp, bottom = 6.dp).semantics { SectionSemantics()(this) },
            palette.accent,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
        )
    }

    @Composable
    fun Card(palette: Palette, content: @Composable ColumnScope.() -> Unit) {
        // Clipping comes before background, so the card colour is cut to the rounded corners. The
        // vertical padding sits outside the clip, so the gap between cards shows the page
        // background.
        Box(Modifier.fillMaxWidth().padding(vertical = 4.dp).clip(RoundedCornerShape(16.dp)).background(palette.card)) {
            SettingCardContent(content)
        }
    }

    @Composable
    fun Group(title: String, palette: Palette, content: @Composable ColumnScope.() -> Unit) {
        Section(title, palette)
        Card(palette, content)
    }

    @Composable
    fun Action(label: String, palette: Palette, enabled: Boolean = true, onClick: () -> Unit) {
        // Clipped before clickable, so the press ripple follows the rounded shape. When disabled,
        // the label turns to the secondary colour and taps are ignored. Role.Button lets
        // accessibility services announce it as a button.
        Text(
            label,
            Modifier.clip(RoundedCornerShape(12.dp)).clickable(enabled = enabled, role = Role.Button, onClick = onClick)
                .padding(horizontal = 16.dp, vertical = 12.dp),
            if (enabled) palette.accent else palette.secondary,
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium,
        )
    }

    @Composable
    fun ChipLabel(label: String, background: Color, foreground: Color) {
        // RoundedCornerShape(50) rounds each corner by 50 percent of the shorter side, which gives
        // the chip a pill shape.
        Box(Modifier.clip(RoundedCornerShape(50)).background(background).semantics { ChipSemantics()(this) }) {
            SettingsActivityChipLabel(label, foreground)()
        }
    }

    @Composable
    fun NavigationRow(title: Int, summary: String, palette: Palette, onClick: () -> Unit) {
        // The whole row is the click target. It carries no enabled flag, so it opens its page even
        // while a save runs.
        Row(
            Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weighted column takes all the width left over, so the chevron always sits at the
            // end of the row.
            Column(Modifier.weight(1f)) {
                Text(getString(title), color = palette.text, fontSize = 16.sp)
                Text(summary, color = palette.secondary, fontSize = 13.sp)
            }
            Text("›", color = palette.secondary, fontSize = 22.sp)
        }
    }

    @Composable
    fun DividerLine(palette: Palette) {
        // A 1 dp line inset 16 dp from the start, so it lines up with the row text rather than the
        // card edge.
        Box(Modifier.fillMaxWidth().padding(start = 16.dp).height(1.dp).background(palette.divider))
    }

    @Composable
    fun SettingRow(
        key: String,
        titleRes: Int,
        descriptionRes: Int,
        checked: Boolean,
        enabled: Boolean,
        palette: Palette,
        save: (String, Any, (Boolean) -> Unit) -> Unit,
    ) {
        // mergeDescendants makes accessibility read the title, description and switch as one node.
        Row(
            Modifier.fillMaxWidth().semantics(mergeDescendants = true) {}.padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f).padding(end = 12.dp)) {
                Text(getString(titleRes), color = palette.text, fontSize = 16.sp)
                Text(getString(descriptionRes), color = palette.secondary, fontSize = 13.sp)
            }
            // Remembered on save and key, so the same change callback survives recompositions
            // until either of them changes.
            val onChange = remember(save, key) { SettingRowChange(save, key) }
            // checked comes from the caller's snapshot. The row keeps no state of its own for it.
            CouiSwitch(checked, { onChange(it) }, palette.checkedTrack, palette.uncheckedTrack, enabled = enabled)
        }
    }

    @Composable
    fun MenuChoice(label: String, checked: Boolean, enabled: Boolean, palette: Palette, onChange: (Boolean) -> Unit) {
        // Unlike SettingRow, a flip goes straight to onChange with no save, so a menu page can
        // collect choices in a draft first.
        Row(
            Modifier.fillMaxWidth().semantics(mergeDescendants = true) {}.padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(label, Modifier.weight(1f).padding(end = 12.dp), palette.text, 15.sp)
            CouiSwitch(checked, onChange, palette.checkedTrack, palette.uncheckedTrack, enabled = enabled)
        }
    }

    // The slider moves a draft while dragged; the value is saved when the drag ends, and the draft
    // goes back to the stored value if that save fails.
    @Composable
    fun OpacitySlider(
        keyId: String,
        labelResource: Int,
        value: Int,
        enabled: Boolean,
        palette: Palette,
        save: (String, Any, (Boolean) -> Unit) -> Unit,
    ) {
        // Remembered per keyId, so the draft restarts only for a different key. A new stored value
        // for the same key reaches it through the effect below.
        val draft = remember(keyId) { SliderDraft(value)() }
        // Remembered per keyId like the draft. onSliderDrag sets it and onSliderDragEnd clears it.
        val dragging = remember(keyId) { mutableStateOf(false) }
        // Runs on first composition and whenever the stored value changes, handing
        // resetOpacityDraft the value, the drag flag and the draft.
        LaunchedEffect(value) { resetOpacityDraft(value, dragging, draft) }
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(getString(labelResource), Modifier.weight(1f), palette.text, 16.sp)
                // Shows the draft rounded, the same rounding the save uses: a draft of 42.6 reads
                // as 43.
                Text("${draft.floatValue.roundToInt()}", color = palette.secondary, fontSize = 14.sp)
            }
            // The 1 to 100 range matches the coerceIn in onSliderDragEnd, so the value saved stays
            // within what the slider shows.
            Slider(
                value = draft.floatValue,
                onValueChange = { SliderDrag(dragging, draft)(it) },
                onValueChangeFinished = { SliderDragEnd(value, save, keyId, dragging, draft)() },
                enabled = enabled,
                valueRange = 1f..100f,
                colors = SliderDefaults.colors(
                    thumbColor = palette.accent,
                    activeTrackColor = palette.checkedTrack,
                    inactiveTrackColor = palette.uncheckedTrack,
                ),
            )
        }
    }

    // The enable switch of a home menu, then its items as a draft that is saved as one set.
    @Composable
    fun MenuPage(key: String, snapshot: SettingsSnapshot, busy: Boolean, palette: Palette, save: (String, Any, (Boolean) -> Unit) -> Unit) {
        // Any key other than TOP_ITEMS is treated as the bottom menu.
        val top = key == FeatureOptions.TOP_ITEMS
        val saved = if (top) snapshot.features.hiddenTop else snapshot.features.hiddenBottom
        // Keyed on the stored set: when the snapshot brings a different set, the draft restarts
        // from it and unsaved picks are dropped.
        val draft = remember(saved) { MenuDraft(saved)() }
        // A set view of the draft list with duplicates dropped. Both the item switches and the
        // save read it.
        val draftSet = draft.value.toSet()
        Group(getString(if (top) R.string.feature_hide_top else R.string.feature_hide_bottom), palette) {
            // Unlike the items below, the menu's enable switch saves at once.
            SettingRow(
                if (top) FeatureOptions.HIDE_TOP else FeatureOptions.HIDE_BOTTOM,
                if (top) R.string.feature_hide_top else R.string.feature_hide_bottom,
                if (top) R.string.feature_hide_top_description else R.string.feature_hide_bottom_description,
                if (top) snapshot.features.hideTop else snapshot.features.hideBottom,
                !busy,
                palette,
                save,
            )
        }
        Card(palette) {
            // Gets this page's id list, the shared labels, and both the draft state and its set
            // view, so item switches change only the draft.
            MenuPageItems(if (top) MenuRules.TOP_IDS else MenuRules.BOTTOM_IDS, this@SettingsActivity, palette, MENU_LABELS, draftSet, busy, draft).run { invoke() }
        }
        // Not tappable while another save runs: the busy check would refuse it and drop the draft.
        Action(getString(R.string.feature_btn_save), palette, enabled = !busy) {
            // On failure, the draft goes back to the stored set as this composition saw it.
            MenuPageSave(save, key, draftSet) { draft.value = saved.toList() }()
        }
    }

    companion object {
        /**
         * Used when the system is light. Its accent is also the Material primary set in onCreate.
         */
        private val LIGHT = Palette(
            background = Color(0xFFF2F3F5),
            card = Color.White,
            text = Color(0xFF1C1C1E),
            secondary = Color(0xFF6E6E73),
            divider = Color(0xFFE3E3E6),
            accent = Color(0xFF2F6FED),
            checkedTrack = Color(0xFF2F6FED),
            uncheckedTrack = Color(0xFFD0D0D5),
        )
        /**
         * Used when the system is dark. As in LIGHT, the checked track uses the same colour as the
         * accent.
         */
        private val DARK = Palette(
            background = Color(0xFF000000),
            card = Color(0xFF1C1C1E),
            text = Color(0xFFF2F2F7),
            secondary = Color(0xFF98989F),
            divider = Color(0xFF38383A),
            accent = Color(0xFF5B8DF6),
            checkedTrack = Color(0xFF5B8DF6),
            uncheckedTrack = Color(0xFF48484A),
        )

        // Pages opened from the main page: ((summary, title), route).
        private val ENTRIES = listOf(
            (R.string.feature_opacity_enable_description to R.string.feature_opacity_enable) to "opacity",
            (R.string.feature_long_video_minutes_description to R.string.feature_long_video_title) to "long-video",
        )

        // The labels of the home menu tabs (MenuRules.TOP_IDS and BOTTOM_IDS); other ids read as feature_menu_unknown.
        internal val MENU_LABELS = mapOf(
            "homepage_home" to R.string.feature_menu_home,
            "homepage_familiar" to R.string.feature_menu_familiar,
            "homepage_publish" to R.string.feature_menu_publish,
            "homepage_notification" to R.string.feature_menu_notification,
            "homepage_profile" to R.string.feature_menu_profile,
            "homepage_lucky_bag" to R.string.feature_menu_lucky_bag,
            "homepage_ai_search" to R.string.feature_menu_ai_search,
            "homepage_duoshan_discovery" to R.string.feature_menu_duoshan_discovery,
            "homepage_mall" to R.string.feature_menu_mall,
            "homepage_theater" to R.string.feature_menu_theater,
            "homepage_follow" to R.string.feature_menu_follow,
            "homepage_nearby" to R.string.feature_menu_nearby,
            "homepage_hot_container" to R.string.feature_menu_hot_container,
            "homepage_mediumvideo" to R.string.feature_menu_mediumvideo,
            "homepage_hangout" to R.string.feature_menu_hangout,
            "homepage_tablive" to R.string.feature_menu_tablive,
            "homepage_groupon" to R.string.feature_menu_groupon,
            "homepage_pad_hot" to R.string.feature_menu_pad_hot,
            "homepage_learn" to R.string.feature_menu_learn,
            "homepage_pad_game" to R.string.feature_menu_pad_game,
            "homepage_pad_campaign" to R.string.feature_menu_pad_campaign,
            "homepage_pad_web" to R.string.feature_menu_pad_web,
            "homepage_xtab" to R.string.feature_menu_xtab,
            "homepage_shopping_lite" to R.string.feature_menu_shopping_lite,
            "homepage_pad_cinema" to R.string.feature_menu_pad_cinema,
            "homepage_pad_kids_v2" to R.string.feature_menu_pad_kids_v2,
            "homepage_novel_lite" to R.string.feature_menu_novel_lite,
            "homepage_multiple_content" to R.string.feature_menu_multiple_content,
            "homepage_video_hotsoon" to R.string.feature_menu_video_hotsoon,
            "homepage_playlet_stream" to R.string.feature_menu_playlet_stream,
        )

        // A row's save result needs no handling: the row draws the stored value either way.
        fun onSettingRowSaved(ok: Boolean) = Unit

        // Runs onResult when a menu save failed, so the draft goes back to the stored set.
        fun onMenuSaved(onFailure: () -> Unit, ok: Boolean) {
            if (!ok) onFailure()
        }

        // Puts the slider's draft back to the stored value when its save failed.
        fun onSliderSaved(saved: Int, draft: MutableFloatState, ok: Boolean) {
            if (!ok) draft.floatValue = saved.toFloat()
        }

        // The draft of a menu page, starting from the stored set.
        fun menuDraft(items: Set<*>): MutableState<List<String>> = mutableStateOf(items.filterIsInstance<String>())

        // Title heading.
        fun titleSemantics(receiver: SemanticsPropertyReceiver) = receiver.heading()

        // Section heading.
        fun sectionSemantics(receiver: SemanticsPropertyReceiver) = receiver.heading()

        // The delivery status chip is announced when it changes.
        fun chipSemantics(receiver: SemanticsPropertyReceiver) {
            // Polite makes a screen reader announce the new label after whatever it is already
            // reading, without cutting it off.
            receiver.liveRegion = LiveRegionMode.Polite
        }

        // A setting row's switch: saves the new value under the row's key.
        fun saveSettingRow(save: (String, Any, (Boolean) -> Unit) -> Unit, key: String, checked: Boolean) =
            save(key, checked, SettingRowSaveResult())

        // A menu page's save: the draft set under the page's key, onFailure when it did not go through.
        fun saveMenuPage(save: (String, Any, (Boolean) -> Unit) -> Unit, key: String, items: Set<*>, onFailure: () -> Unit) =
            save(key, items, MenuSaveResult(onFailure))

        // The slider's draft, starting at the stored value.
        fun sliderDraft(value: Int): MutableFloatState = mutableFloatStateOf(value.toFloat())

        // Dragging: the draft follows the slider.
        fun onSliderDrag(dragging: MutableState<Boolean>, draft: MutableFloatState, value: Float) {
            // Set again on every move, so the flag stays true until onSliderDragEnd clears it.
            dragging.value = true
            draft.floatValue = value
        }

        // The drag ended: a changed value is saved.
        fun onSliderDragEnd(saved: Int, save: (String, Any, (Boolean) -> Unit) -> Unit, key: String, dragging: MutableState<Boolean>, draft: MutableFloatState) {
            // Cleared before any save, so the flag is already down when the save callback runs.
            dragging.value = false
            // Rounds and clamps the draft: 57.4 becomes 57, and anything outside 1 to 100 is
            // pulled to the nearer end.
            val value = draft.floatValue.roundToInt().coerceIn(1, 100)
            // An unchanged value sends no save, so busy is never set. For example, with 57 stored
            // and a draft released at 57.4, nothing is written and the draft stays at 57.4.
            if (value != saved) {
                save(key, value, SliderSaveResult(saved, draft))
            }
        }
    }
}
