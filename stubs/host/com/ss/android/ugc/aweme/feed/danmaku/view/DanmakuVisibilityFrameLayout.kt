// Stand-in for the host feed's danmaku (bullet comment) layer, named in full by CommentPanelRefresh.
package com.ss.android.ugc.aweme.feed.danmaku.view

import android.content.Context
import android.widget.FrameLayout

class DanmakuVisibilityFrameLayout(context: Context) : FrameLayout(context)
