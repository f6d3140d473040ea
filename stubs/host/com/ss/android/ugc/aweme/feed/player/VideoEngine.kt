// Stand-in for the host's video player engine (its class found by the strings of its play-type check).
package com.ss.android.ugc.aweme.feed.player

import android.util.Log
import de.robv.android.xposed.XposedBridge

class VideoEngine {
    @JvmField var playing = false
    @JvmField var nativeMal = true

    fun play() {
        if (!XposedBridge.enteringOriginal(PLAY)) {
            XposedBridge.invokeHooked(PLAY, this, arrayOf())
            return
        }
        // Only sets a flag pause clears; nothing is decoded or shown, unlike the host engine,
        // which starts playback.
        playing = true
    }

    fun pause() {
        if (!XposedBridge.enteringOriginal(PAUSE)) {
            XposedBridge.invokeHooked(PAUSE, this, arrayOf())
            return
        }
        playing = false
    }

    // Any play type but the default turns the native decoder off.
    fun setPlayType(type: Int) {
        if (type == 0 || !nativeMal) return
        nativeMal = false
        val reason = "force disable native mal because play type: "
        Log.i(TAG, reason + type)
    }

    private companion object {
        const val TAG = "TTVideoEngine"
        val PLAY = VideoEngine::class.java.getDeclaredMethod("play")
        val PAUSE = VideoEngine::class.java.getDeclaredMethod("pause")
    }
}
