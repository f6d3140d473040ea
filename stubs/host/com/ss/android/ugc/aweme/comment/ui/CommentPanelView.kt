// Stand-in for the host's comment panel, a view in the comment package that the clean rules keep.
package com.ss.android.ugc.aweme.comment.ui

import android.content.Context
import android.widget.FrameLayout

class CommentPanelView(context: Context) : FrameLayout(context)
