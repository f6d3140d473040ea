// Stand-in for the host's settings row CommonItemView: a row with a left-hand label.
package com.bytedance.ies.dmt.ui.common.views

import android.content.Context
import android.widget.LinearLayout
import android.widget.TextView

class CommonItemView(context: Context) : LinearLayout(context) {
    private val left = TextView(context).also(::addView)

    fun setLeftText(text: CharSequence) {
        left.text = text
    }
}
