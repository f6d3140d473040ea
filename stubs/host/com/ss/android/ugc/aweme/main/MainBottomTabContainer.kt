// Stand-in for the host's bottom tab bar (a view the clean and opacity rules name).
package com.ss.android.ugc.aweme.main

import android.content.Context
import android.widget.FrameLayout

class MainBottomTabContainer(context: Context) : FrameLayout(context)
