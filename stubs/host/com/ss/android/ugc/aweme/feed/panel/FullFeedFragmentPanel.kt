// Stand-in for the host's full-screen feed panel, which hears when the comment dialog opens or closes.
package com.ss.android.ugc.aweme.feed.panel

import X.`0wtp`
import com.ss.android.ugc.aweme.feed.player.VideoEngine
import de.robv.android.xposed.XposedBridge

class FullFeedFragmentPanel(engine: VideoEngine) : BaseListFragmentPanel(engine) {
    @JvmField var commentsOpen = false

    fun onCommentDialogEvent(event: `0wtp`) {
        if (!XposedBridge.enteringOriginal(COMMENT_EVENT)) {
            XposedBridge.invokeHooked(COMMENT_EVENT, this, arrayOf(event))
            return
        }
        commentsOpen = event.LIZ == 1
    }

    private companion object {
        val COMMENT_EVENT = FullFeedFragmentPanel::class.java.getDeclaredMethod("onCommentDialogEvent", `0wtp`::class.java)
    }
}
