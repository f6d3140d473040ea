// Stand-in for the host's feed panel: double tap, pause, player and video events, item changes.
package com.ss.android.ugc.aweme.feed.panel

import X.`1Hvn`
import android.app.Activity
import android.content.Context
import android.util.Log
import android.view.MotionEvent
import com.ss.android.ugc.aweme.feed.adapter.IFeedViewHolder
import com.ss.android.ugc.aweme.feed.event.VideoEvent
import com.ss.android.ugc.aweme.feed.model.Aweme
import com.ss.android.ugc.aweme.feed.player.VideoEngine
import com.ss.android.ugc.aweme.shortvideo.event.VideoPlayerStatus
import de.robv.android.xposed.XposedBridge

open class BaseListFragmentPanel(@JvmField val engine: VideoEngine) {
    @JvmField var current: Aweme? = null
    // The screen and fragment the panel plays in, and the feed it shows.
    @JvmField var mContext: Context? = null
    @JvmField var mFragment: Any? = null
    @JvmField var mEventType = "homepage_hot"
    private val holder = object : IFeedViewHolder {}
    private val resumer = `1Hvn`(this)

    fun getContext(): Context? = mContext

    fun getFragment(): Any? = mFragment

    fun getEventType(): String = mEventType

    // An item may play while the panel's screen is open.
    fun checkCanPlay(aweme: Aweme, type: Int): Boolean {
        if (!XposedBridge.enteringOriginal(CAN_PLAY)) return XposedBridge.invokeHooked(CAN_PLAY, this, arrayOf(aweme, type)) as Boolean
        val activity = mContext as? Activity
        return activity != null && !activity.isFinishing
    }

    // A double tap on the video likes it.
    fun onDoubleTap(event: MotionEvent) {
        if (!XposedBridge.enteringOriginal(DOUBLE_TAP)) {
            XposedBridge.invokeHooked(DOUBLE_TAP, this, arrayOf(event))
            return
        }
        current?.let { diggOnDoubleTap(event, holder, it) }
    }

    fun diggOnDoubleTap(event: MotionEvent, holder: IFeedViewHolder, aweme: Aweme) {
        if (!XposedBridge.enteringOriginal(DIGG)) {
            XposedBridge.invokeHooked(DIGG, this, arrayOf(event, holder, aweme))
            return
        }
        aweme.likes++
    }

    fun handlePause(force: Boolean) {
        Log.d(TAG, "handlePause")
        engine.pause()
    }

    // At the end of a video the player starts it again.
    fun onVideoPlayerEvent(status: VideoPlayerStatus) {
        if (!XposedBridge.enteringOriginal(PLAYER_EVENT)) {
            XposedBridge.invokeHooked(PLAYER_EVENT, this, arrayOf(status))
            return
        }
        if (status.status == VideoPlayerStatus.COMPLETED) engine.play()
    }

    // Dispatches a video event; RESUME resumes playback.
    fun LLLIIL(event: VideoEvent) {
        if (!XposedBridge.enteringOriginal(VIDEO_EVENT)) {
            XposedBridge.invokeHooked(VIDEO_EVENT, this, arrayOf(event))
            return
        }
        if (event.type == VideoEvent.RESUME) resumer.LJJLIIIJILLIZJL(0, current)
    }

    fun onAwemeChanged(aweme: Aweme, from: String) {
        if (!XposedBridge.enteringOriginal(AWEME_CHANGED)) {
            XposedBridge.invokeHooked(AWEME_CHANGED, this, arrayOf(aweme, from))
            return
        }
        current = aweme
        val changed = "onAwemeChanged: from:"
        val id = ", aweme_id: "
        Log.d(TAG, changed + from + id + aweme.aid)
    }

    private companion object {
        const val TAG = "BaseListFragmentPanel"
        val DOUBLE_TAP = method("onDoubleTap", MotionEvent::class.java)
        val DIGG = method("diggOnDoubleTap", MotionEvent::class.java, IFeedViewHolder::class.java, Aweme::class.java)
        val PLAYER_EVENT = method("onVideoPlayerEvent", VideoPlayerStatus::class.java)
        val VIDEO_EVENT = method("LLLIIL", VideoEvent::class.java)
        val AWEME_CHANGED = method("onAwemeChanged", Aweme::class.java, String::class.java)
        val CAN_PLAY = method("checkCanPlay", Aweme::class.java, Int::class.javaPrimitiveType!!)

        fun method(name: String, vararg types: Class<*>) = BaseListFragmentPanel::class.java.getDeclaredMethod(name, *types)
    }
}
