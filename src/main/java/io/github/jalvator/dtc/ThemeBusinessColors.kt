package io.github.jalvator.dtc

import android.content.res.Resources
import android.view.View
import android.view.ViewGroup

/**
 * The message pages keep their own business colours, which the host's night mode does not switch.
 * While the host follows the system, the message list (MessagePageThemeViews) and the message zoom
 * screen (MessageZoomTheme) are coloured for the followed mode.
 */
internal class ThemeBusinessColors(
    private val loader: ClassLoader,
    private val state: SystemThemeState,
    private val following: () -> Boolean,
    private val syncResources: (Resources, Int) -> Unit,
    private val report: (String, Throwable) -> Unit,
    private val log: (String) -> Unit,
) {
    /**
     * Null while the host does not follow the system, else 1 for light and 2 for dark.
     */
    fun activeMode(): Int? = if (following()) state.mode() else null

    /**
     * Called once per mode for a message list's root: every view under it draws again, so the
     * final-paint hooks colour it for the mode.
     */
    fun repaintMessageRoot(root: View, dark: Boolean) {
        fun repaint(view: View) {
            view.invalidate()
            if (view is ViewGroup) for (index in 0 until view.childCount) repaint(view.getChildAt(index))
        }
        repaint(root)
        log("message surfaces repainted dark=$dark")
    }

    /**
     * Each part installs on its own, so a host shape that one of them does not find leaves the
     * other in place.
     */
    @Suppress("UNCHECKED_CAST")
    fun install() {
        try {
            MessageZoomTheme(
                loader,
                ThemeBusinessColorsInstallActiveMode(this) as () -> Int?,
                syncResources,
                report,
                log,
            ).install()
        } catch (error: Throwable) {
            report("message zoom theme", error)
        }
        try {
            MessagePageThemeViews(
                loader,
                ThemeBusinessColorsMessageActiveMode(this) as () -> Int?,
                report,
                log,
                ThemeBusinessColorsMessageRepaint(this) as (View, Boolean) -> Unit,
            ).install()
        } catch (error: Throwable) {
            report("message page colors", error)
        }
    }
}
