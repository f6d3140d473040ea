// Stand-in for the host's settings screen, a non-feed activity (named by SettingsEntry): a scrolling list of CommonItemView rows.
package com.ss.android.ugc.aweme.setting.ui

import android.app.Activity
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ScrollView
import com.bytedance.ies.dmt.ui.common.views.CommonItemView
import de.robv.android.xposed.XposedBridge

class DouYinSettingNewVersionActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        if (!XposedBridge.enteringOriginal(ON_CREATE)) {
            XposedBridge.invokeHooked(ON_CREATE, this, arrayOf(savedInstanceState))
            return
        }
        super.onCreate(savedInstanceState)
        val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        for (label in listOf("General", "Privacy", "About")) {
            list.addView(CommonItemView(this).apply { setLeftText(label) })
        }
        setContentView(ScrollView(this).apply { addView(list) })
    }

    private companion object {
        val ON_CREATE = DouYinSettingNewVersionActivity::class.java.getDeclaredMethod("onCreate", Bundle::class.java)
    }
}
