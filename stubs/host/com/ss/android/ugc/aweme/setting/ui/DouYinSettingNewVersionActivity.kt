// Stand-in for the host's settings screen, a non-feed activity (named by SettingsEntry).
package com.ss.android.ugc.aweme.setting.ui

import android.app.Activity
import android.os.Bundle
import android.widget.LinearLayout

class DouYinSettingNewVersionActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LinearLayout(this))
    }
}
