// Stand-in for the host's feed photo sizer X.0npL: LJFF gives a photo view its width and height.
package X

import android.view.View
import android.view.ViewGroup
import de.robv.android.xposed.XposedBridge

class `0npL` {
    @Suppress("UNUSED_PARAMETER")
    fun LJFF(view: View, width: Int, height: Int, arg3: Int, arg4: Int, arg5: Int, arg6: Float, type: `0njV`, position: Int): Boolean {
        if (!XposedBridge.enteringOriginal(LJFF)) {
            return XposedBridge.invokeHooked(LJFF, this, arrayOf(view, width, height, arg3, arg4, arg5, arg6, type, position)) as Boolean
        }
        view.layoutParams = (view.layoutParams ?: ViewGroup.LayoutParams(width, height)).apply {
            this.width = width
            this.height = height
        }
        return true
    }

    private companion object {
        val LJFF = `0npL`::class.java.getDeclaredMethod(
            "LJFF", View::class.java, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
            Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
            Float::class.javaPrimitiveType, `0njV`::class.java, Int::class.javaPrimitiveType,
        )
    }
}
