// Stand-in for the host feed's top title bar (a view the clean and opacity rules name).
package com.ss.android.ugc.aweme.main

import android.content.Context
import android.widget.FrameLayout

class MainTitleBar(context: Context) : FrameLayout(context)
