// Stand-in for the host's main-page bottom spacer: updateVisibility shows or hides it.
package com.ss.android.ugc.aweme.main

import android.content.Context
import android.util.Log
import android.view.View
import android.view.ViewGroup
import de.robv.android.xposed.XposedBridge

class BottomSpace(context: Context) : View(context) {
    fun updateVisibility(visibility: Int, from: String) {
        if (!XposedBridge.enteringOriginal(UPDATE)) {
            XposedBridge.invokeHooked(UPDATE, this, arrayOf(visibility, from))
            return
        }
        val tag = "MainPage_BottomSpace"
        val update = "visibility update from "
        Log.d(tag, StringBuilder(update).append(from).append(": ").append(visibility).toString())
        setVisibility(visibility)
    }

    override fun setLayoutParams(params: ViewGroup.LayoutParams?) {
        if (!XposedBridge.enteringOriginal(SET_LAYOUT)) {
            XposedBridge.invokeHooked(SET_LAYOUT, this, arrayOf(params))
            return
        }
        super.setLayoutParams(params)
    }

    private companion object {
        val UPDATE = BottomSpace::class.java.getDeclaredMethod("updateVisibility", Int::class.javaPrimitiveType, String::class.java)
        val SET_LAYOUT = BottomSpace::class.java.getDeclaredMethod("setLayoutParams", ViewGroup.LayoutParams::class.java)
    }
}
