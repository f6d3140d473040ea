/*
 * Maps cached foreground colors and tab names to the right value for a light or dark theme. Each
 * color function checks for a known light/dark pair and returns the member that matches `dark`, so
 * a color already themed either way flips correctly. Any unrecognized color passes through
 * unchanged. foregroundFor chooses by view id first and falls back to foreground.
 */
package io.github.jalvator.dtc

import androidx.appcompat.app.AppCompatDelegate

object SessionThemeColors {
    private const val TITLE_LIGHT = -15329245
    private const val TITLE_DARK = -419430401
    private const val PREVIEW_LIGHT = 1930827811
    private const val PREVIEW_DARK = 1946157055
    private const val DETAIL_LIGHT = -1726605277
    private const val DETAIL_DARK = -2130706433
    private const val MISSING_COLOR = -1

    /**
     * Title ids ignore cached and always get the themed title color, because MISSING_COLOR is
     * passed. Other unlisted ids go through foreground.
     */
    fun foregroundFor(viewId: Int, cached: Int, dark: Boolean): Int =
        when (viewId) {
            R.id.TextView_hbh,
            R.id.tv_title -> title(MISSING_COLOR, dark)
            R.id.tv_like -> if (dark) 0x33FFFFFF else 0x57161823
            else -> foreground(cached, dark)
        }

    /**
     * The four listed tabs follow systemDark; any other tab, unknown names included, follows
     * hostDark.
     */
    fun bottomBarDark(tab: String, hostDark: Boolean, systemDark: Boolean): Boolean =
        when (tab) {
            "NOTIFICATION",
            "USER",
            "homepage_notification",
            "homepage_profile" -> systemDark
            else -> hostDark
        }

    /**
     * For example, cached TITLE_LIGHT with dark true returns TITLE_DARK.
     */
    fun foreground(cached: Int, dark: Boolean): Int =
        when (cached) {
            TITLE_LIGHT,
            TITLE_DARK -> if (dark) TITLE_DARK else TITLE_LIGHT
            PREVIEW_LIGHT,
            PREVIEW_DARK -> if (dark) PREVIEW_DARK else PREVIEW_LIGHT
            DETAIL_LIGHT,
            DETAIL_DARK -> if (dark) DETAIL_DARK else DETAIL_LIGHT
            -1072293853,
            -1056964609 -> if (dark) -1056964609 else -1072293853
            1461065763,
            1476395007 -> if (dark) 1476395007 else 1461065763
            else -> cached
        }

    /**
     * Only MODE_NIGHT_YES gives 0; every other mode gives 1.
     */
    fun kmpMode(delegateMode: Int): Int =
        if (delegateMode == AppCompatDelegate.MODE_NIGHT_YES) {
            0
        } else {
            1
        }

    fun preview(cached: Int, dark: Boolean): Int {
        // Unlike previewSpan, a missing color (-1) is replaced by the themed preview color.
        if (cached != MISSING_COLOR && cached != PREVIEW_LIGHT && cached != PREVIEW_DARK) {
            return cached
        }
        return if (dark) PREVIEW_DARK else PREVIEW_LIGHT
    }

    fun previewSpan(cached: Int, dark: Boolean): Int =
        when (cached) {
            PREVIEW_LIGHT,
            PREVIEW_DARK -> if (dark) PREVIEW_DARK else PREVIEW_LIGHT
            DETAIL_LIGHT,
            DETAIL_DARK -> if (dark) DETAIL_DARK else DETAIL_LIGHT
            else -> cached
        }

    fun title(cached: Int, dark: Boolean): Int {
        // A missing color (-1) becomes the themed title color.
        if (cached != TITLE_LIGHT && cached != TITLE_DARK && cached != MISSING_COLOR) {
            return cached
        }
        return if (dark) TITLE_DARK else TITLE_LIGHT
    }
}
