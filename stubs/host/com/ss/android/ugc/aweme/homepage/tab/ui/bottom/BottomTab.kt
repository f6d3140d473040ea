// Stand-in for one tab of the host's main bottom bar: its label, a click selects the tab.
package com.ss.android.ugc.aweme.homepage.tab.ui.bottom

import android.content.Context
import android.widget.FrameLayout
import android.widget.TextView

class BottomTab(context: Context, name: String, label: String, select: (String) -> Unit) : FrameLayout(context) {
    init {
        addView(TextView(context).apply { text = label })
        setOnClickListener { select(name) }
    }
}
