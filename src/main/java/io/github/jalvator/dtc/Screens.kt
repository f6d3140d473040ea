package io.github.jalvator.dtc

import android.app.Activity

// classifies the activity currently on screen

object Screens {
    // matched on the simple class name
    private val FEED = setOf(
        "MainActivity",
        "DetailActivity",
        "UltraDetailActivity"
    )

    fun isFeed(activity: Activity): Boolean {
        // The package is stripped, so a same-named activity in any package also matches.
        val name = activity.javaClass.name.substringAfterLast('.')
        return name in FEED
    }
}
