// Stand-in for the host's zoom scene holder X.1c65: a scene with the resources and theme it draws with.
package X

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import de.robv.android.xposed.XposedBridge

class `1c65`(base: Context, scene: Any) {
    @JvmField var LIZ: Any? = scene
    @Suppress("DEPRECATION")
    @JvmField var LIZIZ: Resources = Resources(base.assets, base.resources.displayMetrics, Configuration(base.resources.configuration))
    @JvmField var LIZJ: Resources.Theme = LIZIZ.newTheme().apply { setTo(base.theme) }

    fun getResources(): Resources {
        if (!XposedBridge.enteringOriginal(GET_RESOURCES)) return XposedBridge.invokeHooked(GET_RESOURCES, this, arrayOf()) as Resources
        return LIZIZ
    }

    fun getTheme(): Resources.Theme {
        if (!XposedBridge.enteringOriginal(GET_THEME)) return XposedBridge.invokeHooked(GET_THEME, this, arrayOf()) as Resources.Theme
        return LIZJ
    }

    private companion object {
        val GET_RESOURCES = `1c65`::class.java.getDeclaredMethod("getResources")
        val GET_THEME = `1c65`::class.java.getDeclaredMethod("getTheme")
    }
}
