// Stand-in for the host feed's video description at the bottom (a view the clean and opacity rules name).
package com.ss.android.ugc.aweme.feed.ui

import android.content.Context
import android.widget.LinearLayout

class AwemeIntroInfoLayout(context: Context) : LinearLayout(context) {
    init {
        orientation = VERTICAL
    }
}
