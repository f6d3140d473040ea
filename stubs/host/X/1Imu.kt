// Stand-in for the host's feed native space adaptation X.1Imu: run() gives the top and bottom spaces their heights.
package X

import android.app.Activity
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import de.robv.android.xposed.XposedBridge

@Suppress("UNUSED_PARAMETER")
class `1Imu`(
    activity: Activity,
    pager: ViewGroup,
    private val bottom: View,
    private val top: View,
    metrics: DisplayMetrics,
    flag: Boolean,
    value: Int,
    private val topHeight: Int,
    private val bottomHeight: Int,
    extra: Int,
    from: String,
    scene: String,
    builder: `1Imv`,
) : Runnable {
    override fun run() {
        if (!XposedBridge.enteringOriginal(RUN)) {
            XposedBridge.invokeHooked(RUN, this, arrayOf())
            return
        }
        top.layoutParams = top.layoutParams.apply { height = topHeight }
        bottom.layoutParams = bottom.layoutParams.apply { height = bottomHeight }
    }

    private companion object {
        val RUN = `1Imu`::class.java.getDeclaredMethod("run")
    }
}
