// Stand-in for the host's feed photo sizer X.0npI: LJJ gives a photo view its width and height.
package X

import android.view.View
import android.view.ViewGroup
import de.robv.android.xposed.XposedBridge

class `0npI` {
    @Suppress("UNUSED_PARAMETER")
    fun LJJ(view: View, width: Int, height: Int, arg3: Int, arg4: Int, type: `0njV`, position: Int?): Boolean {
        if (!XposedBridge.enteringOriginal(LJJ)) {
            return XposedBridge.invokeHooked(LJJ, this, arrayOf(view, width, height, arg3, arg4, type, position)) as Boolean
        }
        view.layoutParams = (view.layoutParams ?: ViewGroup.LayoutParams(width, height)).apply {
            this.width = width
            this.height = height
        }
        return true
    }

    private companion object {
        val LJJ = `0npI`::class.java.getDeclaredMethod(
            "LJJ", View::class.java, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
            Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, `0njV`::class.java, Int::class.javaObjectType,
        )
    }
}
