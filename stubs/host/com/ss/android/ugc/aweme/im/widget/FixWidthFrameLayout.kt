// Stand-in for the host's chat bubble container.
package com.ss.android.ugc.aweme.im.widget

import android.content.Context
import android.widget.FrameLayout

class FixWidthFrameLayout(context: Context) : FrameLayout(context)
