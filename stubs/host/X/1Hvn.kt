// Stand-in for the host's playback resumer that the feed's RESUME video event calls (named by BlockForegroundResume).
package X

import com.ss.android.ugc.aweme.feed.model.Aweme
import com.ss.android.ugc.aweme.feed.player.VideoEngine
import de.robv.android.xposed.XposedBridge

class `1Hvn`(private val engine: VideoEngine) {
    // Resumes playing the given item.
    fun LJJLIIIJILLIZJL(position: Int, aweme: Aweme?) {
        if (!XposedBridge.enteringOriginal(RESUME)) {
            XposedBridge.invokeHooked(RESUME, this, arrayOf(position, aweme))
            return
        }
        engine.play()
    }

    private companion object {
        val RESUME = `1Hvn`::class.java.getDeclaredMethod("LJJLIIIJILLIZJL", Int::class.javaPrimitiveType, Aweme::class.java)
    }
}
