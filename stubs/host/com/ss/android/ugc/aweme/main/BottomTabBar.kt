// Stand-in for the host's bottom tab bar: changeColor paints its background.
package com.ss.android.ugc.aweme.main

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.util.Log
import android.widget.LinearLayout
import de.robv.android.xposed.XposedBridge

class BottomTabBar(context: Context) : LinearLayout(context) {
    fun changeColor(color: Int, endColor: Int) {
        val tag = "HsBottomTabVisibility"
        val change = "]changeColor: color "
        val end = ", endColor "
        Log.d(tag, StringBuilder("[").append(id).append(change).append(color).append(end).append(endColor).toString())
        background = ColorDrawable(color)
    }

    override fun setBackground(background: Drawable?) {
        if (!XposedBridge.enteringOriginal(SET_BACKGROUND)) {
            XposedBridge.invokeHooked(SET_BACKGROUND, this, arrayOf(background))
            return
        }
        super.setBackground(background)
    }

    private companion object {
        val SET_BACKGROUND = BottomTabBar::class.java.getDeclaredMethod("setBackground", Drawable::class.java)
    }
}
