// Stand-in for the host's own theme setting: its saved preference and the AppCompat night mode it gives the app.
package com.ss.android.ugc.aweme.theme

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import androidx.appcompat.app.AppCompatDelegate

object ThemeSetting {
    const val PREFERENCES = "theme_setting"
    const val KEY = "theme_mode"
    const val LIGHT = 1
    const val DARK = 2
    const val FOLLOW_SYSTEM = -2

    /**
     * Gives AppCompat the saved mode. Follow-system takes the system's night mode as it is at this
     * call, once.
     */
    fun apply(context: Context) {
        val dark = when (context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getInt(KEY, LIGHT)) {
            DARK -> true
            FOLLOW_SYSTEM -> Resources.getSystem().configuration.uiMode and
                Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
            else -> false
        }
        AppCompatDelegate.setDefaultNightMode(
            if (dark) AppCompatDelegate.MODE_NIGHT_YES else AppCompatDelegate.MODE_NIGHT_NO
        )
    }

    fun set(context: Context, mode: Int) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putInt(KEY, mode).commit()
        apply(context)
    }
}
