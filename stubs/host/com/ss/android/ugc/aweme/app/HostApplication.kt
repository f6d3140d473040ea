// Stand-in for the host app's Application class (the framework's start attaches it through the hooks).
package com.ss.android.ugc.aweme.app

import android.app.Application
import android.content.Context
import com.ss.android.ugc.aweme.theme.ThemeSetting

/** The host's Application: beyond what Application does, it gives AppCompat the host's own theme setting. */
class HostApplication : Application() {
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        ThemeSetting.apply(base)
    }
}
