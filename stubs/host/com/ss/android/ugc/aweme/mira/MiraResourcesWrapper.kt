// Stand-in for the host's Mira plugin resources wrapper: resources over a base's assets whose configuration goes in and out.
package com.ss.android.ugc.aweme.mira

import android.content.res.Configuration
import android.content.res.Resources
import android.util.DisplayMetrics
import de.robv.android.xposed.XposedBridge

@Suppress("DEPRECATION", "OVERRIDE_DEPRECATION")
class MiraResourcesWrapper(base: Resources) : Resources(base.assets, base.displayMetrics, base.configuration) {
    override fun updateConfiguration(config: Configuration?, metrics: DisplayMetrics?) {
        if (!XposedBridge.enteringOriginal(UPDATE)) {
            XposedBridge.invokeHooked(UPDATE, this, arrayOf(config, metrics))
            return
        }
        super.updateConfiguration(config, metrics)
    }

    override fun getConfiguration(): Configuration {
        if (!XposedBridge.enteringOriginal(GET)) return XposedBridge.invokeHooked(GET, this, arrayOf()) as Configuration
        return super.getConfiguration()
    }

    private companion object {
        val UPDATE = MiraResourcesWrapper::class.java.getDeclaredMethod(
            "updateConfiguration", Configuration::class.java, DisplayMetrics::class.java
        )
        val GET = MiraResourcesWrapper::class.java.getDeclaredMethod("getConfiguration")
    }
}
