// Stand-in for the host feed's right-hand column of buttons (a view the clean and opacity rules name).
package com.ss.android.ugc.aweme.feed.ui

import android.content.Context
import android.widget.LinearLayout

class FeedRightScaleView(context: Context) : LinearLayout(context) {
    init {
        orientation = VERTICAL
    }
}
