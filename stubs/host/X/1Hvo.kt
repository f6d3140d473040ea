// Stand-in for the host's second playback resumer (named by BlockForegroundResume, ThemeRestorePlayback).
package X

import com.ss.android.ugc.aweme.feed.model.Aweme
import com.ss.android.ugc.aweme.feed.panel.BaseListFragmentPanel
import de.robv.android.xposed.XposedBridge

class `1Hvo`(private val panel: BaseListFragmentPanel) {
    fun LJJLJLI(): BaseListFragmentPanel = panel

    // Resumes playing the given item, if the panel's play check lets it.
    fun LJJLIIIJILLIZJL(position: Int, aweme: Aweme?) {
        if (!XposedBridge.enteringOriginal(RESUME)) {
            XposedBridge.invokeHooked(RESUME, this, arrayOf(position, aweme))
            return
        }
        if (aweme == null || panel.checkCanPlay(aweme, position)) panel.engine.play()
    }

    private companion object {
        val RESUME = `1Hvo`::class.java.getDeclaredMethod("LJJLIIIJILLIZJL", Int::class.javaPrimitiveType, Aweme::class.java)
    }
}
