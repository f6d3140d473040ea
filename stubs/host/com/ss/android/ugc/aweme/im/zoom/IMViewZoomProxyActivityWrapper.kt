// Stand-in for the host's message zoom screen wrapper: its scene and the resources and theme it draws with.
package com.ss.android.ugc.aweme.im.zoom

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import android.content.res.Resources
import de.robv.android.xposed.XposedBridge

class IMViewZoomProxyActivityWrapper(base: Context, scene: ZoomUtils.ZoomScene) : ContextWrapper(base) {
    @JvmField var b: ZoomUtils.ZoomScene? = scene
    /** Its own resources, so a configuration given to them stays with the zoom screen. */
    @Suppress("DEPRECATION")
    @JvmField var d: Resources = Resources(base.assets, base.resources.displayMetrics, Configuration(base.resources.configuration))
    @JvmField var e: Resources.Theme = d.newTheme().apply { setTo(base.theme) }

    override fun getResources(): Resources {
        if (!XposedBridge.enteringOriginal(GET_RESOURCES)) return XposedBridge.invokeHooked(GET_RESOURCES, this, arrayOf()) as Resources
        return d
    }

    override fun getTheme(): Resources.Theme {
        if (!XposedBridge.enteringOriginal(GET_THEME)) return XposedBridge.invokeHooked(GET_THEME, this, arrayOf()) as Resources.Theme
        return e
    }

    private companion object {
        val GET_RESOURCES = IMViewZoomProxyActivityWrapper::class.java.getDeclaredMethod("getResources")
        val GET_THEME = IMViewZoomProxyActivityWrapper::class.java.getDeclaredMethod("getTheme")
    }
}
